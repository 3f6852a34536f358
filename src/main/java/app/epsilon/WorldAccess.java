package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * The fields near the end are implicitly public static final. They are read from linked values
 * when the interface initializes, so a LinkageError there stops initialization.
 */
public interface WorldAccess {
   WorldAccess getView();

   Binding4 getBinding(AimSession session);

   WorldAccess withContext(NbtHolder context);

   /**
    * Returns null unless overridden, so callers must handle a missing context.
    */
   default NbtHolder getContext() {
      return null;
   }

   void clearPending(AimSession session);

   void setMode(AimSession session, byte mode);

   void reset(AimSession session);

   DeathLocation spawnAt(AimSession session, float value);

   default DeathLocation spawn(AimSession session) {
      // The default value comes from slot 4 and is linked on first use.
      return this.spawnAt(session, linkedFloat3());
   }

   Vec3 sample(AimSession session, float value);

   void fill(AimSession session, float value, float[] values);

   DeathLocation scaleBy(AimSession session, float value);

   default DeathLocation scaleBy(AimSession session) {
      // The default value comes from slot 5.
      return this.scaleBy(session, linkedFloat4());
   }

   ScopedHandle getCollider(AimSession session);

   void applyEffect(AimSession session, Move move);

   boolean isActive(AimSession session);

   void applyVelocity(AimSession session, Bounds bounds, float value);

   default void applyVelocity(AimSession session, Bounds bounds) {
      // The default value comes from slot 6.
      this.applyVelocity(session, bounds, linkedFloat5());
   }

   void removeVelocity(AimSession session, Bounds bounds);

   void checkMovement(AimSession session, double x1, double y1, double z1, double x2, double y2, double z2, MovementValidator validator);

   void moveTo(AimSession session, Bounds bounds, double x1, double y1, double z1, double x2, double y2, double z2);

   void updateBounds(AimSession session, Bounds bounds, boolean flag, double[] values, int index);

   int countBlocks(AimSession session, int x, int y, int z);

   boolean canPlace(AimSession session, int x, int y, int z, ChunkContext context);

   boolean canInteract(AimSession session, ChunkContext context);

   void addListener(AimSession session, int id, Visitor visitor);

   boolean isCompatible(AimSession session, EntityTarget target, Vec3 position);

   void handlePacket(AimSession session, Verdict verdict);

   ScopedContext openScope(AimSession session);

   void setInput(AimSession session, AimSample sample);

   float getHealth(AimSession session);

   Frame getInventory(AimSession session);

   World getAttributes(AimSession session);

   HandInteraction2 resolve(AimSession session, Action2 action);

   TileState getTile(AimSession session, int x, int y, int z);

   CheckContext getEquipment(AimSession session);

   int getTickCount(AimSession session);

   int[] getSlots(AimSession session, boolean flag);

   SessionSettings getSettings(AimSession session);

   boolean isReady(AimSession session);

   boolean isDead(AimSession session);

   String describe(AimSession session, Tick tick);

   boolean hasPermission(AimSession session, Extent4 extent);

   boolean isInside(AimSession session, int x, int y, int z);

   List getNearby(AimSession session);

   boolean matchesFilter(AimSession session, Optional filter);

   void sendUpdate(AimSession session, Extent4 extent);

   void sendAll(AimSession session, List items);

   void applyConfig(AimSession session, Probe2 probe);

   void applyOptions(AimSession session, Span4 span);

   void applyState(AimSession session, ByteBlob blob);

   List decodeList(byte[] data, int offset);

   /**
    * Private static interface methods need Java 9 or later and are not inherited by implementing
    * classes.
    */
   private static int linkedInt0() {
      Linkage linked = Linkage.cells.get(0);
      if (linked == null) {
         try {
            linked = Linkage.keep(
               0, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "d", int.class, -7875684174312554346L, -72003479), null
            );
         } catch (LinkageError error) {
            linked = Linkage.keep(0, null, error);
         }
      }

      return (int)linked.get();
   }

   private static MethodHandle bootstrapHandle() {
      Linkage linked = Linkage.cells.get(1);
      if (linked == null) {
         try {
            linked = Linkage.keep(1, MethodHandles.lookup().findStatic(Bootstraps.class, "a", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(1, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(1, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType bootstrapType() {
      Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class};
      return MethodType.methodType(Object.class, parameters);
   }

   private static int linkedInt1() {
      Linkage linked = Linkage.cells.get(2);
      if (linked == null) {
         try {
            linked = Linkage.keep(
               2, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, 9013104254535217097L, -1013411573), null
            );
         } catch (LinkageError error) {
            linked = Linkage.keep(2, null, error);
         }
      }

      return (int)linked.get();
   }

   private static int linkedInt2() {
      Linkage linked = Linkage.cells.get(3);
      if (linked == null) {
         try {
            linked = Linkage.keep(
               3, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class, 8269979764478808550L, -739916977), null
            );
         } catch (LinkageError error) {
            linked = Linkage.keep(3, null, error);
         }
      }

      return (int)linked.get();
   }

   private static float linkedFloat3() {
      Linkage linked = Linkage.cells.get(4);
      if (linked == null) {
         try {
            linked = Linkage.keep(
               4, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a", float.class, 5816749573789572250L, 68162585), null
            );
         } catch (LinkageError error) {
            linked = Linkage.keep(4, null, error);
         }
      }

      return (float)linked.get();
   }

   private static float linkedFloat4() {
      Linkage linked = Linkage.cells.get(5);
      if (linked == null) {
         try {
            linked = Linkage.keep(
               5, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "b", float.class, 465140543409415212L, -1398551622), null
            );
         } catch (LinkageError error) {
            linked = Linkage.keep(5, null, error);
         }
      }

      return (float)linked.get();
   }

   private static float linkedFloat5() {
      Linkage linked = Linkage.cells.get(6);
      if (linked == null) {
         try {
            linked = Linkage.keep(
               6, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "c", float.class, -228357018843342817L, -1924129455), null
            );
         } catch (LinkageError error) {
            linked = Linkage.keep(6, null, error);
         }
      }

      return (float)linked.get();
   }

   /**
    * Evaluated in declaration order when the interface initializes. An implementing class
    * initializes this interface first because it declares default methods, so these three are
    * linked before any default method can use slots 4 to 6.
    */
   int PRIMARY_CONSTANT = linkedInt0();
   int SECONDARY_CONSTANT = linkedInt1();
   int TERTIARY_CONSTANT = linkedInt2();

   // Caches each bootstrap result per slot, including a linkage failure.
   static final class Linkage {
      /**
       * Seven slots: 0, 2 and 3 hold ints, 4 to 6 hold floats, and 1 holds the bootstrap handle.
       * As a member of an interface, this class is implicitly public and static.
       */
      static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
      final Object value;
      final LinkageError error;

      Linkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      /**
       * The first writer wins. A caller that loses the race gets the stored Linkage, not its own.
       */
      static Linkage keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, null, new Linkage(value, error));
         return cells.get(cell);
      }

      Object get() {
         if (this.error == null) {
            return this.value;
         } else {
            throw this.error;
         }
      }

      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            Object made = bootstrap.invokeWithArguments(arguments);
            if (!(made instanceof CallSite callSite)) {
               throw new ClassCastException();
            } else if (!callSite.getTarget().type().equals(arguments[2])) {
               throw new WrongMethodTypeException();
            } else {
               return made;
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            // Only checks that the bootstrap takes a Lookup first. The full argument match is left
            // to invokeWithArguments.
            if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            } else {
               Class type = (Class)arguments[2];
               MethodHandle identity = MethodHandles.identity(type);
               // Passing the result through identity for arguments[2] converts it to that type. A
               // null or wrongly typed result then ends as BootstrapMethodError instead of failing
               // at the caller's cast.
               return identity.invoke(bootstrap.invokeWithArguments(arguments));
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * Maps a reflective failure to the matching LinkageError and returns a LinkageError cause
       * unchanged. Later checks win, and IncompatibleClassChangeError is the fallback.
       */
      static LinkageError failure(ReflectiveOperationException thrown) {
         if (thrown.getCause() instanceof LinkageError cause) {
            return cause;
         } else {
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
               error = new IllegalAccessError(thrown.getMessage());
            }

            if (thrown instanceof NoSuchMethodException) {
               error = new NoSuchMethodError(thrown.getMessage());
            }

            if (thrown instanceof NoSuchFieldException) {
               error = new NoSuchFieldError(thrown.getMessage());
            }

            // Keeps the root cause when present, otherwise the reflective exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
         }
      }

      /**
       * Throws any throwable without declaring it. The cast is erased, so the original exception
       * reaches the caller unchanged.
       */
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T)thrown;
      }
   }
}

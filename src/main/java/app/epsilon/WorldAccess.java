/*
 * Declares per-session operations, most of them taking a PredictionPlayer first, over block state,
 * bounds, movement checks, reach boxes and packets. Some default overloads fill in a float
 * argument from constants linked lazily through a bootstrap method, each cached per slot in
 * Linkage.cells. Three interface constants are linked the same way. Because the interface declares
 * default methods, initializing any implementing class also initializes this interface, which
 * links those three constants, and a link failure is thrown from that initialization.
 */
package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReferenceArray;

public interface WorldAccess {
   WorldAccess getView();

   BlockStateLookup getBinding(PredictionPlayer session);

   WorldAccess withContext(NbtHolder context);

   /**
    * Returns null unless an implementation overrides it, so callers must allow for a missing
    * context.
    */
   default NbtHolder getContext() {
      return null;
   }

   void clearPending(PredictionPlayer session);

   void setMode(PredictionPlayer session, byte mode);

   void reset(PredictionPlayer session);

   InteractAction spawnAt(PredictionPlayer session, float value);

   default InteractAction spawn(PredictionPlayer session) {
      // Passes the float linked in slot 4. The bootstrap runs on the first call, and its cached
      // value, or cached error, is reused afterwards.
      return this.spawnAt(session, linkedFloat3());
   }

   Vec3 sample(PredictionPlayer session, float value);

   void fill(PredictionPlayer session, float value, float[] values);

   InteractAction scaleBy(PredictionPlayer session, float value);

   default InteractAction scaleBy(PredictionPlayer session) {
      // Same as the two-argument scaleBy, with the value taken from the float linked in slot 5.
      return this.scaleBy(session, linkedFloat4());
   }

   ScopedHandle getCollider(PredictionPlayer session);

   void applyEffect(PredictionPlayer session, Move move);

   boolean isActive(PredictionPlayer session);

   void applyVelocity(PredictionPlayer session, Bounds bounds, float value);

   default void applyVelocity(PredictionPlayer session, Bounds bounds) {
      // Uses the float linked in slot 6 as the value. A failed link throws here rather than
      // calling the three-argument form.
      this.applyVelocity(session, bounds, linkedFloat5());
   }

   void removeVelocity(PredictionPlayer session, Bounds bounds);

   void checkMovement(PredictionPlayer session, double x1, double y1, double z1, double x2, double y2, double z2, MovementValidator validator);

   void moveTo(PredictionPlayer session, Bounds bounds, double x1, double y1, double z1, double x2, double y2, double z2);

   void updateBounds(PredictionPlayer session, Bounds bounds, boolean flag, double[] values, int index);

   int countBlocks(PredictionPlayer session, int x, int y, int z);

   boolean canPlace(PredictionPlayer session, int x, int y, int z, ChunkContext context);

   boolean canInteract(PredictionPlayer session, ChunkContext context);

   void addListener(PredictionPlayer session, int id, Visitor visitor);

   boolean isCompatible(PredictionPlayer session, EntityTarget target, Vec3 position);

   void handlePacket(PredictionPlayer session, Verdict verdict);

   ScopedContext openScope(PredictionPlayer session);

   void setInput(PredictionPlayer session, AimSample sample);

   float getHealth(PredictionPlayer session);

   Frame getInventory(PredictionPlayer session);

   World getAttributes(PredictionPlayer session);

   HandInteraction2 resolve(PredictionPlayer session, ReplayedAction action);

   Stage getTile(PredictionPlayer session, int x, int y, int z);

   CheckContext getEquipment(PredictionPlayer session);

   int getTickCount(PredictionPlayer session);

   int[] getSlots(PredictionPlayer session, boolean flag);

   Settings getSettings(PredictionPlayer session);

   boolean isReady(PredictionPlayer session);

   boolean isDead(PredictionPlayer session);

   String describe(PredictionPlayer session, Tick tick);

   boolean hasPermission(PredictionPlayer session, BlockChange extent);

   boolean isInside(PredictionPlayer session, int x, int y, int z);

   List getNearby(PredictionPlayer session);

   boolean matchesFilter(PredictionPlayer session, Optional filter);

   void sendUpdate(PredictionPlayer session, BlockChange extent);

   void sendAll(PredictionPlayer session, List items);

   void applyConfig(PredictionPlayer session, BlockEntityUpdate probe);

   void applyOptions(PredictionPlayer session, BlockActionEvent span);

   void applyState(PredictionPlayer session, ByteBlob blob);

   List decodeList(byte[] data, int offset);

   // Fills the box with the session's world view (origin, reach, anchor, groups and entities).
   void update(PredictionPlayer session, ReachRegion box);

   void fillBox(PredictionPlayer session, ReachRegion box);

   void expandBox(PredictionPlayer session, ReachRegion box, double minX, double minY, double minZ, double maxX, double maxY, double maxZ);

   void collectBox(PredictionPlayer session, ReachRegion box, float value);

   InteractAction targetOf(PredictionPlayer session);

   Shape3 frameFor(PredictionPlayer session);

   boolean isBlocked(PredictionPlayer session, BlockChange extent);

   /**
    * Slot 0, read once into PRIMARY_CONSTANT during interface initialization.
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

   /**
    * Slot 1 caches the Bootstraps.a handle for every other slot. A ReflectiveOperationException
    * from the lookup is converted by Linkage.failure, so every dependent link sees a LinkageError.
    */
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

   /**
    * Five parameters with Lookup first, which Linkage.constant requires before it will invoke the
    * handle.
    */
   private static MethodType bootstrapType() {
      Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class};
      return MethodType.methodType(Object.class, parameters);
   }

   /**
    * Slot 2, which feeds SECONDARY_CONSTANT.
    */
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

   /**
    * Slot 3, which feeds TERTIARY_CONSTANT.
    */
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

   /**
    * Float slot 4. The identity handle for float.class converts the bootstrap result, and the cast
    * here unboxes the cached Float.
    */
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

   /**
    * Float slot 5, read only by the one-argument scaleBy.
    */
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

   /**
    * Float slot 6, read only by the two-argument applyVelocity.
    */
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
    * Interface fields are implicitly public static final, so these run once, in declaration order,
    * when the interface is initialized.
    */
   int PRIMARY_CONSTANT = linkedInt0();
   int SECONDARY_CONSTANT = linkedInt1();
   int TERTIARY_CONSTANT = linkedInt2();

   // Caches each bootstrap result per slot, including a linkage failure.
   static final class Linkage {
      /**
       * Slots 0, 2 and 3 hold ints, 4 to 6 hold floats and 1 holds the bootstrap handle, so the
       * length of 7 covers slot 6. Being nested in an interface, this class is implicitly public.
       */
      static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
      final Object value;
      final LinkageError error;

      Linkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      /**
       * Only an empty slot is written. When threads race, the first stored entry is returned to
       * every caller.
       */
      static Linkage keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, null, new Linkage(value, error));
         return cells.get(cell);
      }

      /**
       * Returns the cached value, or rethrows the cached error as the same object each time.
       */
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

      /**
       * Runs the bootstrap with the five arguments and converts its result through an identity
       * handle of the requested type. Errors are rethrown unchanged, and any other throwable is
       * wrapped in BootstrapMethodError.
       */
      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            // Refuses a bootstrap with fewer than two parameters or a first parameter other than
            // Lookup, before invoking it.
            if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            } else {
               Class type = (Class)arguments[2];
               MethodHandle identity = MethodHandles.identity(type);
               return identity.invoke(bootstrap.invokeWithArguments(arguments));
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * Reuses a LinkageError cause when there is one. Otherwise it picks IllegalAccessError,
       * NoSuchMethodError or NoSuchFieldError by exception type, defaulting to
       * IncompatibleClassChangeError, and sets the cause to the original exception's cause, or to
       * the exception itself when that is null.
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

            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
         }
      }

      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T)thrown;
      }
   }
}

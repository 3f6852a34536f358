/*
 * Decodes client packets that edit command blocks, command-block minecarts, structure, jigsaw and
 * test blocks into an EditTarget, reading through PacketEvents' PacketWrapper.
 * isCommandBlockPacket tells callers which packet types this wrapper handles. read then stores
 * either a Square built from a leading varint or an EditedBlock with a BlockKind and a block
 * position, plus an enabled flag. The int constants come from ConstantDecoder's bootstrap method
 * and are cached per slot in ConstantLinkage. The first lookup of a slot pays for resolving it,
 * and later lookups reuse the value or rethrow the stored error.
 */
package app.epsilon;

import com.github.retrooper.packetevents.protocol.packettype.PacketType.Play.Client;
import com.github.retrooper.packetevents.protocol.packettype.PacketTypeCommon;
import com.github.retrooper.packetevents.util.Vector3i;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

final class CommandBlockPacket extends PacketWrapper {
   /**
    * This is resolved during static initialization. A resolution failure makes class
    * initialization fail with that LinkageError.
    */
   private static final int flagMask = loadFlagMask();
   /**
    * The type is kept because read and determineBlockType branch on it.
    */
   private final PacketTypeCommon packetType;
   private EditTarget blockData;
   private boolean enabled;

   CommandBlockPacket(PacketTypeCommon packetType) {
      super(packetType);
      this.packetType = packetType;
   }

   /**
    * Compares the type by reference against seven PacketType.Play.Client constants and returns
    * true at the first match. Any other type, null included, gives false. The loader calls in
    * between can rethrow a cached LinkageError if a constant failed to resolve.
    */
   static boolean isCommandBlockPacket(PacketTypeCommon packetType) {
      if (packetType == Client.UPDATE_COMMAND_BLOCK) return true;

      if (loadFlagMask() == 0) {
         while (true) {
            if (loadFlagB() == 0) break;
         }
      }

      if (packetType == Client.UPDATE_COMMAND_BLOCK_MINECART) return true;

      if (loadFlagC() == 0) {
         while (true) {
            if (loadFlagC() == 0) break;
         }
      }

      if (packetType == Client.UPDATE_STRUCTURE_BLOCK) return true;

      if (loadFlagD() == 0) {
         while (true) {
            if (loadFlagD() == 0) break;
         }
      }

      if (packetType == Client.UPDATE_JIGSAW_BLOCK) return true;

      if (loadFlagMask() == 0) {
         while (true) {
            if (loadFlagB() == 0) break;
         }
      }

      if (packetType == Client.GENERATE_STRUCTURE) return true;

      if (loadFlagC() == 0) {
         while (true) {
            if (loadFlagD() == 0) break;
         }
      }

      if (packetType == Client.SET_TEST_BLOCK) return true;

      if (loadFlagMask() == 0) {
         while (true) {
            if (loadFlagB() == 0) break;
         }
      }

      return packetType == Client.TEST_INSTANCE_BLOCK_ACTION;
   }

   EditTarget getBlockData() {
      return blockData;
   }

   boolean isEnabled() {
      return enabled;
   }

   @Override
   public void read() {
      // The minecart variant has no block position, only a varint. So it returns before the
      // position read and leaves enabled unchanged.
      if (packetType == Client.UPDATE_COMMAND_BLOCK_MINECART) {
         blockData = new Square(readVarInt());

         return;
      }

      // Every other handled type starts with a block position, and reads must follow the packet's
      // field order.
      Vector3i position = readBlockPosition();

      blockData = new EditedBlock(determineBlockType(), position.x, position.y, position.z);

      // The local keeps the result apart from the field until it is written at the end.
      boolean enabled;
      check: {
         if (packetType == Client.TEST_INSTANCE_BLOCK_ACTION) {
            if (loadFlagD() == 0) {
               while (true) {
                  if (loadFlagB() == 0) break;
               }
            }

            // Only this type reads a second varint. A value of 0 sets enabled to true, and any
            // other value leaves it false; for example, a varint of 2 gives false.
            if (readVarInt() == 0) {
               if (loadFlagC() == 0) {
                  while (true) {
                     if (loadFlagB() == 0) break;
                  }
               }

               enabled = true;
               break check;
            }
         }

         enabled = false;
         if (loadFlagMask() != 0) {
            this.enabled = enabled;
            return;
         }
      }

      while (true) {
         if (loadFlagMask() == 0) break;
      }

      this.enabled = enabled;
   }

   /**
    * Picks the BlockKind stored in the EditedBlock. UPDATE_JIGSAW_BLOCK, GENERATE_STRUCTURE and
    * any unlisted type fall through to DEFAULT.
    */
   private BlockKind determineBlockType() {
      if (packetType == Client.UPDATE_COMMAND_BLOCK) {
         if (loadFlagC() == 0) {
            while (true) {
               if (loadFlagB() == 0) break;
            }
         }
         return BlockKind.COMMAND;
      }

      if (packetType == Client.UPDATE_STRUCTURE_BLOCK) {
         if (loadFlagD() == 0) {
            while (true) {
               if (loadFlagMask() == 0) break;
            }
         }
         return BlockKind.STRUCTURE;
      }

      if (packetType == Client.SET_TEST_BLOCK) {
         if (loadFlagC() == 0) {
            while (true) {
               if (loadFlagD() == 0) break;
            }
         }
         return BlockKind.TEST;
      }

      if (packetType == Client.TEST_INSTANCE_BLOCK_ACTION) return BlockKind.TEST_INSTANCE;

      return BlockKind.DEFAULT;
   }

   /**
    * Slot 0 is resolved on first use. The name, expected type and the long and int arguments go to
    * the bootstrap method unchanged.
    */
   private static int loadFlagMask() {
      ConstantLinkage e = ConstantLinkage.cells.get(0);
      if (e == null) try {
         e = ConstantLinkage.keep(0, ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, 4899987948634831129L, -95794842), null);
      } catch (LinkageError error) {
         e = ConstantLinkage.keep(0, null, error);
      }
      return (int) e.get();
   }

   /**
    * Slot 1 holds a handle to ConstantDecoder's static method a. A ReflectiveOperationException
    * from the lookup is turned into the matching LinkageError by failure, so get can rethrow it.
    */
   private static MethodHandle bootstrapHandle() {
      ConstantLinkage e = ConstantLinkage.cells.get(1);
      if (e == null) try {
         e = ConstantLinkage.keep(1, MethodHandles.lookup().findStatic(ConstantDecoder.class, "a", bootstrapType()), null);
      } catch (ReflectiveOperationException error) {
         e = ConstantLinkage.keep(1, null, ConstantLinkage.failure(error));
      } catch (LinkageError error) {
         e = ConstantLinkage.keep(1, null, error);
      }
      return (MethodHandle) e.get();
   }

   /**
    * The parameter order is Lookup, name, expected class, long, int, which matches the argument
    * order in each loader.
    */
   private static MethodType bootstrapType() {
      Class<?>[] parameterTypes = {MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class};
      return MethodType.methodType(Object.class, parameterTypes);
   }

   /**
    * This follows the same lazy, cached pattern as loadFlagMask, for slot 2.
    */
   private static int loadFlagB() {
      ConstantLinkage e = ConstantLinkage.cells.get(2);
      if (e == null) try {
         e = ConstantLinkage.keep(2, ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class, -6452922822408924320L, 829987909), null);
      } catch (LinkageError error) {
         e = ConstantLinkage.keep(2, null, error);
      }
      return (int) e.get();
   }

   /**
    * The same pattern, for slot 3.
    */
   private static int loadFlagC() {
      ConstantLinkage e = ConstantLinkage.cells.get(3);
      if (e == null) try {
         e = ConstantLinkage.keep(3, ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class, -4515135044435471420L, -983091666), null);
      } catch (LinkageError error) {
         e = ConstantLinkage.keep(3, null, error);
      }
      return (int) e.get();
   }

   /**
    * The same pattern, for slot 4.
    */
   private static int loadFlagD() {
      ConstantLinkage e = ConstantLinkage.cells.get(4);
      if (e == null) try {
         e = ConstantLinkage.keep(4, ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "d", int.class, 1996558739122975358L, 362944748), null);
      } catch (LinkageError error) {
         e = ConstantLinkage.keep(4, null, error);
      }
      return (int) e.get();
   }

   // Caches, per slot, a constant resolved through ConstantDecoder's bootstrap method or the error raised while resolving it.
   private static final class ConstantLinkage {
      /**
       * Holds one cell per constant slot. A null cell means the slot is not yet resolved.
       */
      static final AtomicReferenceArray<ConstantLinkage> cells = new AtomicReferenceArray<>(5);
      final Object value;
      final LinkageError error;

      ConstantLinkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static ConstantLinkage keep(int slot, Object value, LinkageError error) {
         // The first writer wins any race. Losers return the winner's entry, so each slot yields
         // one value or one error for every caller.
         cells.compareAndSet(slot, null, new ConstantLinkage(value, error));
         return cells.get(slot);
      }

      Object get() {
         // A failure is stored like a value, so every later lookup of the slot rethrows the same
         // error instead of retrying.
         if (error != null) throw error;
         return value;
      }

      /**
       * Runs the bootstrap and requires a CallSite whose target type equals args[2]. Errors pass
       * through unchanged, and any other throwable is wrapped in a BootstrapMethodError.
       */
      static Object site(MethodHandle bootstrap, Object... args) {
         try {
            Object result = bootstrap.invokeWithArguments(args);
            if (!(result instanceof CallSite)) {
               throw new ClassCastException();
            }
            if (!((CallSite) result).getTarget().type().equals(args[2])) {
               throw new WrongMethodTypeException();
            }
            return result;
         } catch (Error error) {
            throw error;
         } catch (Throwable e) {
            throw new BootstrapMethodError(e);
         }
      }

      /**
       * Rejects a bootstrap with fewer than two parameters or without a leading Lookup. It then
       * converts the result through identity on the expected class in args[2], so a result of the
       * wrong type fails at invoke.
       */
      static Object constant(MethodHandle bootstrap, Object... args) {
         try {
            if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            }
            return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
         } catch (Error error) {
            throw error;
         } catch (Throwable e) {
            throw new BootstrapMethodError(e);
         }
      }

      /**
       * A LinkageError cause is returned as it is. Otherwise the three named reflective exceptions
       * map to their Error counterparts, anything else becomes IncompatibleClassChangeError, and
       * the cause, or the exception itself, is chained.
       */
      static LinkageError failure(ReflectiveOperationException e) {
         if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
         LinkageError error = new IncompatibleClassChangeError(e.getMessage());
         if (e instanceof java.lang.IllegalAccessException) error = new IllegalAccessError(e.getMessage());
         if (e instanceof NoSuchMethodException) error = new NoSuchMethodError(e.getMessage());
         if (e instanceof NoSuchFieldException) error = new NoSuchFieldError(e.getMessage());
         error.initCause(e.getCause() == null ? e : e.getCause());
         return error;
      }

      /**
       * Rethrows any throwable without a checked-exception declaration, because the cast to T is
       * erased. It never returns normally.
       */
      static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
         throw (T) throwable;
      }
   }
}

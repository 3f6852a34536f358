/*
 * Holds a block-type vector, three offsets and two lists, and matches() tests them against a
 * WorldChunk's fields. The comparisons run in a fixed order (storage, entries, radius, centerX,
 * centerZ) and stop at the first mismatch. Between them the method reads int constants linked
 * lazily through a bootstrap method. Each constant is cached in its own Linkage.cells slot, so a
 * slot's outcome is fixed after its first store. The properties component takes no part in
 * matches().
 */
package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

record MatchCriteria(PersistentSparseVector blockType, int offsetX, int offsetY, int offsetZ, List states, List properties) {
   /**
    * blockType and states are compared with ==, so the column must hold the very same objects, not
    * equal copies. offsetZ is checked against column.radius, offsetX against centerX and offsetY
    * against centerZ; a null component matches only a null on the column side.
    */
   boolean matches(WorldChunk column) {
      boolean matched;
      // Every comparison is interleaved with checks on linked constants.
      check: {
         if (this.blockType == column.storage) {
            // Each guard of this shape reads two linked slots. The inner loop exits only once its
            // slot reads zero, and because values are cached it reads the same value on every
            // pass.
            if (linkedInt0() == 0) {
               while (linkedInt1() != 0) {
               }
            }

            if (this.states == column.entries) {
               if (linkedInt0() == 0) {
                  while (linkedInt2() != 0) {
                  }
               }

               if (this.offsetZ == column.radius) {
                  if (linkedInt1() == 0) {
                     while (linkedInt3() != 0) {
                     }
                  }

                  if (this.offsetX == column.centerX) {
                     if (linkedInt2() == 0) {
                        while (linkedInt3() != 0) {
                        }
                     }

                     if (this.offsetY == column.centerZ) {
                        if (linkedInt2() == 0) {
                           while (linkedInt0() != 0) {
                           }
                        }

                        // All five fields agreed. The break skips the false path and its early
                        // return.
                        matched = true;
                        break check;
                     }
                  }
               }
            }
         }

         // Reached on the first failed comparison. A nonzero slot-4 value returns false here,
         // skipping the trailing loop.
         matched = false;
         if (linkedInt3() != 0) {
            return matched;
         }
      }

      // Both the match path and the mismatch path (when slot 4 reads zero) pass through this
      // slot-2 loop before returning.
      while (linkedInt1() != 0) {
      }

      return matched;
   }

   /**
    * Slot 0. The bootstrap runs on first use, and either its value or its LinkageError is cached,
    * so a failure is rethrown on every later call.
    */
   private static int linkedInt0() {
      Linkage linked = Linkage.cells.get(0);
      if (linked == null) {
         try {
            linked = Linkage.keep(
               0, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, -8991994238218959450L, -1953190710), null
            );
         } catch (LinkageError error) {
            linked = Linkage.keep(0, null, error);
         }
      }

      return (int)linked.get();
   }

   /**
    * Resolves static a on Bootstraps once into slot 1. All linkedInt methods share this handle, so
    * if it fails each of them caches and rethrows the same error object.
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
    * Bootstrap signature (Lookup, name, type, long, int) returning Object, matching the five
    * arguments each linkedInt method passes.
    */
   private static MethodType bootstrapType() {
      Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class};
      return MethodType.methodType(Object.class, parameters);
   }

   private static int linkedInt1() {
      Linkage linked = Linkage.cells.get(2);
      if (linked == null) {
         try {
            linked = Linkage.keep(
               2, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "d", int.class, 7865937614909579298L, 1745032308), null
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
               3, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class, -1494827737319218236L, 972850696), null
            );
         } catch (LinkageError error) {
            linked = Linkage.keep(3, null, error);
         }
      }

      return (int)linked.get();
   }

   private static int linkedInt3() {
      Linkage linked = Linkage.cells.get(4);
      if (linked == null) {
         try {
            linked = Linkage.keep(
               4, Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class, -1202779916902123532L, 982628620), null
            );
         } catch (LinkageError error) {
            linked = Linkage.keep(4, null, error);
         }
      }

      return (int)linked.get();
   }

   // Caches each bootstrap result per slot, including a linkage failure.
   private static final class Linkage {
      /**
       * Slot 1 holds the bootstrap handle, and slots 0 and 2 to 4 hold the int constants; the
       * length must cover slot 4.
       */
      static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(5);
      final Object value;
      final LinkageError error;

      Linkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      /**
       * The first entry stored wins through compareAndSet. A thread that loses the race discards
       * its own result and returns the winner's.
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

      /**
       * The identity handle for the requested type converts the bootstrap's Object result. A
       * result of the wrong type fails here as a ClassCastException, which is wrapped in
       * BootstrapMethodError, while Errors escape unwrapped.
       */
      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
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
       * For example, a NoSuchMethodException with no cause becomes a NoSuchMethodError that
       * carries the same message and has the exception itself as its cause.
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

            // Keeps the reflective origin in the cause chain, so it still appears in the stack
            // trace.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
         }
      }

      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T)thrown;
      }
   }
}

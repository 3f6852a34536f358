/*
 * Immutable snapshot of a cell that holds a sequence number, owner data, shape flags and a parent.
 * isActive reports whether the cell counts as active, and its answer depends only on parent and
 * state. Between its steps, isActive polls four guard methods; each reads an int resolved once
 * through ConstantBootstrap and cached in its own Linkage cell. Each guard first fetches the
 * shared bootstrap handle. Any linkage failure is cached and rethrown on every later call.
 */
package app.epsilon;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.concurrent.atomic.AtomicReferenceArray;

public record CellSnapshot(int sequence, BlockEntityData owner, ShapeFlags state, Sample2 parent) {
   /**
    * True when parent is non-null, or when parent is null and state is non-null and open. For
    * example, parent null with state null gives false, and parent set with any state gives true.
    * The labelled breaks route each case to one assignment; the guard calls choose only which exit
    * path and spin loops run, not the value returned.
    */
   public boolean isActive() {
      boolean active;
      decided: {
         opened: {
            present: {
               // A non-null parent skips this whole block, falls out of present and ends with
               // active set to true, whatever state holds.
               if (this.parent == null) {
                  if (this.state != null) {
                     if (entryGuard() == 0) {
                        while (spinGuard() != 0) {
                        }
                     }
                     if (this.state.isOpen()) {
                        if (branchGuard() != 0) {
                           break opened;
                        }
                        break present;
                     }
                  }
                  // Reached only when parent is null and state is null or not open.
                  active = false;
                  if (exitGuard() != 0) {
                     return active;
                  }
                  break decided;
               }
            }
            while (exitGuard() != 0) {
            }
         }
         active = true;
      }
      while (entryGuard() != 0) {
      }
      return active;
   }

   // Guard constants are resolved once through the bootstrap; the loops spin only while a guard is non-zero.
   private static int entryGuard() {
      // A null cell means this guard has not been resolved yet; the value, or the LinkageError
      // raised, is stored so later calls skip the bootstrap.
      Linkage linked = Linkage.cells.get(0);
      if (linked == null) {
         try {
            linked = Linkage.keep(0,
                  Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, -746551233355583248L,
                  -1564419208), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(0, null, error);
         }
      }
      return (int) linked.get();
   }

   private static MethodHandle bootstrapHandle() {
      // This cell caches the handle to ConstantBootstrap.a used by all four guards, so a failed
      // lookup makes every guard fail with the same error.
      Linkage linked = Linkage.cells.get(1);
      if (linked == null) {
         try {
            linked = Linkage.keep(1, MethodHandles.lookup().findStatic(ConstantBootstrap.class, "a", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            // Reflective exceptions are converted to the matching LinkageError so they can be
            // cached and rethrown like any other linkage failure.
            linked = Linkage.keep(1, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(1, null, error);
         }
      }
      return (MethodHandle) linked.get();
   }

   private static MethodType bootstrapType() {
      // Must match the bootstrap's signature exactly; otherwise findStatic throws
      // NoSuchMethodException, which becomes a NoSuchMethodError.
      Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class};
      return MethodType.methodType(Object.class, parameters);
   }

   private static int spinGuard() {
      Linkage linked = Linkage.cells.get(2);
      if (linked == null) {
         try {
            linked = Linkage.keep(2,
                  Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class, -8067410408242229860L,
                  -136770215), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(2, null, error);
         }
      }
      return (int) linked.get();
   }

   private static int branchGuard() {
      Linkage linked = Linkage.cells.get(3);
      if (linked == null) {
         try {
            linked = Linkage.keep(3,
                  Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "d", int.class, -7453862012348517637L,
                  1038854753), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(3, null, error);
         }
      }
      return (int) linked.get();
   }

   private static int exitGuard() {
      Linkage linked = Linkage.cells.get(4);
      if (linked == null) {
         try {
            linked = Linkage.keep(4,
                  Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class, -2967009167848137673L,
                  -726933173), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(4, null, error);
         }
      }
      return (int) linked.get();
   }

   // Caches each resolved value, or the linkage error it failed with, in its own cell.
   private static final class Linkage {
      /**
       * One cell per resolved value: 0 entry guard, 1 bootstrap handle, 2 spin, 3 branch, 4 exit;
       * the length must grow if a cell is added.
       */
      static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(5);
      final Object value;
      final LinkageError error;

      Linkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      /**
       * Only the first entry stored in a cell wins. A thread that loses the race gets the winner's
       * entry back, so all callers see one value or one error.
       */
      static Linkage keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, null, new Linkage(value, error));
         return cells.get(cell);
      }

      /**
       * A cached failure is rethrown on every call, so resolution is never retried.
       */
      Object get() {
         if (error != null) {
            throw error;
         }
         return value;
      }

      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            // Rejects a bootstrap with fewer than two parameters or one whose first parameter is
            // not a Lookup.
            if (bootstrap.type().parameterCount() < 2
                  || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            }
            // The arguments are lookup, name, type, long and int; the result passes through an
            // identity handle for the requested type, which unboxes it for int.class.
            return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
         } catch (Error error) {
            // Errors, including LinkageErrors, pass through unchanged; any other throwable is
            // wrapped in a BootstrapMethodError.
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static LinkageError failure(ReflectiveOperationException thrown) {
         // A LinkageError already carried as the cause is returned as is.
         if (thrown.getCause() instanceof LinkageError) {
            return (LinkageError) thrown.getCause();
         }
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
         // The cause becomes the exception itself when it has none; for example, a bare
         // NoSuchMethodException becomes a NoSuchMethodError caused by that exception.
         error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
         return error;
      }
   }
}

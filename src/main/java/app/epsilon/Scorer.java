/*
 * Implementers supply scoreLeft and scoreRight, each taking three int arguments. The default
 * methods permit every move and every chunk event, report the scorer as disabled, and return a
 * default order that ignores the lookup passed in. That order is an int resolved once through
 * ConstantBootstrap and cached in the Linkage cells. Every call after the first reads the cached
 * value or rethrows the cached error.
 */
package app.epsilon;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.concurrent.atomic.AtomicReferenceArray;

public interface Scorer {
   int scoreLeft(int x, int y, int z);

   int scoreRight(int x, int y, int z);

   /**
    * Allows every move regardless of the arguments; override to restrict.
    */
   default boolean allowsMove(BlockStateLookup place, int direction, int axis, int step, int offset, int dy, int dz, int baseY, StepCounter counters) {
      return true;
   }

   /**
    * By default, any chunk is accepted.
    */
   default boolean allowsEvent(ChunkContext chunk) {
      return true;
   }

   default int defaultOrder(BlockStateLookup place) {
      // Returns the same value for every place, since the argument is not consulted.
      return defaultOrderConstant();
   }

   default boolean isEnabled() {
      // Disabled unless an implementation overrides this.
      return false;
   }

   // The default order is a constant resolved once through the bootstrap.
   private static int defaultOrderConstant() {
      // Cell 0 holds the order value, or the LinkageError raised while resolving it.
      Linkage linked = Linkage.cells.get(0);
      if (linked == null) {
         try {
            linked = Linkage.keep(0,
                  Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, -6340121717831916937L,
                  -1975850734), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(0, null, error);
         }
      }
      return (int) linked.get();
   }

   private static MethodHandle bootstrapHandle() {
      // Cell 1 caches the handle to ConstantBootstrap.a; a failed lookup is cached as a
      // LinkageError, so later calls fail at once.
      Linkage linked = Linkage.cells.get(1);
      if (linked == null) {
         try {
            linked = Linkage.keep(1, MethodHandles.lookup().findStatic(ConstantBootstrap.class, "a", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(1, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(1, null, error);
         }
      }
      return (MethodHandle) linked.get();
   }

   private static MethodType bootstrapType() {
      Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class};
      return MethodType.methodType(Object.class, parameters);
   }

   // Caches each resolved value, or the linkage error it failed with, in its own cell.
   final class Linkage {
      /**
       * Two cells: 0 for the order value, 1 for the bootstrap handle.
       */
      static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(2);
      final Object value;
      final LinkageError error;

      Linkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static Linkage keep(int cell, Object value, LinkageError error) {
         // The first writer wins; other threads receive the entry already stored.
         cells.compareAndSet(cell, null, new Linkage(value, error));
         return cells.get(cell);
      }

      Object get() {
         if (error != null) {
            throw error;
         }
         return value;
      }

      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            if (bootstrap.type().parameterCount() < 2
                  || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            }
            // Invokes the bootstrap with lookup, name, type, long and int, then converts the
            // result to the requested type.
            return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static LinkageError failure(ReflectiveOperationException thrown) {
         // Returns an existing LinkageError cause directly; otherwise builds the LinkageError that
         // matches the exception type.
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
         error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
         return error;
      }
   }
}

/*
 * Holds a closed range of longs; the constructor rejects a max below min, or a min below a decoded
 * lower bound. The bound comes from ConstantDecoder through a bootstrap handle on the first
 * construction and is cached in cell 0, with the handle itself in cell 1. Later constructions
 * reuse both without decoding again.
 */
package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

public record LongRange2(long min, long max) {
   /**
    * Both limits are inclusive, so (4, 4) is accepted as a one-value range, while (5, 3) throws
    * IllegalArgumentException with no message. The lower-bound test runs first, so a failed decode
    * throws its cached LinkageError before max is checked.
    */
   public LongRange2(long min, long max) {
      if (min >= minimumValue() && max >= min) {
         this.min = min;
         this.max = max;
      } else {
         throw new IllegalArgumentException();
      }
   }

   /**
    * Decodes the lower bound as a long, so resolve unboxes through long.class. The result is
    * cached in cell 0 and every later call reads it from there.
    */
   private static long minimumValue() {
      Linkage linked = Linkage.cells.get(0);
      if (linked == null) {
         try {
            linked = Linkage.store(0, Linkage.resolve(bootstrap(), MethodHandles.lookup(), "a", long.class, 8670976389892720882L, -1975835560), null);
         } catch (LinkageError error) {
            linked = Linkage.store(0, null, error);
         }
      }

      return (long)linked.get();
   }

   /**
    * Caches the ConstantDecoder.a handle in cell 1. A reflective failure is converted by toError
    * and stored, so the next call rethrows it.
    */
   private static MethodHandle bootstrap() {
      Linkage linked = Linkage.cells.get(1);
      if (linked == null) {
         try {
            linked = Linkage.store(
                    1, MethodHandles.lookup().findStatic(ConstantDecoder.class, "a", bootstrapType()), null
            );
         } catch (ReflectiveOperationException exception) {
            linked = Linkage.store(1, null, Linkage.toError(exception));
         } catch (LinkageError error) {
            linked = Linkage.store(1, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   /**
    * Matches the argument list that resolve forwards: lookup, name, result class, and a long and
    * an int.
    */
   private static MethodType bootstrapType() {
      Class<?>[] parameters = new Class[]{
              MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class
      };
      return MethodType.methodType(Object.class, parameters);
   }

   // Caches each lazily decoded constant, or the error raised while decoding it.
   private static final class Linkage {
      /**
       * Two cells, one for the bound and one for the bootstrap handle.
       */
      static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(2);
      final Object value;
      final LinkageError error;

      Linkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      /**
       * compareAndSet keeps only the first result for a cell. Any later store returns the value
       * already there and drops its own.
       */
      static Linkage store(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, null, new Linkage(value, error));
         return cells.get(cell);
      }

      /**
       * Returns the cached value, or throws the cached error every time it is called.
       */
      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * Checks that the bootstrap produced a CallSite whose target type equals arguments[2], and
       * wraps any checked failure in BootstrapMethodError.
       */
      static Object callSite(MethodHandle bootstrap, Object... arguments) {
         try {
            Object made = bootstrap.invokeWithArguments(arguments);
            if (!(made instanceof CallSite)) {
               throw new ClassCastException();
            } else if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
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
       * Runs the bootstrap only when its first parameter is Lookup, then passes the result through
       * an identity handle of the class in arguments[2] to convert it.
       */
      static Object resolve(MethodHandle bootstrap, Object... arguments) {
         try {
            if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
               return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } else {
               throw new BootstrapMethodError();
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * Returns a LinkageError cause as it is. Otherwise it builds the error kind matching the
       * reflective exception, with the inner cause or the exception itself as its cause.
       */
      static LinkageError toError(ReflectiveOperationException cause) {
         if (cause.getCause() instanceof LinkageError) {
            return (LinkageError)cause.getCause();
         } else {
            LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) {
               error = new IllegalAccessError(cause.getMessage());
            }

            if (cause instanceof NoSuchMethodException) {
               error = new NoSuchMethodError(cause.getMessage());
            }

            if (cause instanceof NoSuchFieldException) {
               error = new NoSuchFieldError(cause.getMessage());
            }

            error.initCause(cause.getCause() == null ? cause : cause.getCause());
            return error;
         }
      }

      /**
       * The unchecked cast to T lets checked exceptions escape without a throws clause.
       */
      static <T extends Throwable> RuntimeException rethrow(Throwable ex) throws T {
         throw (T)ex;
      }
   }
}

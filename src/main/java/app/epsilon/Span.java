/*
 * An immutable span of long positions tied to an Axis origin. length adds a long constant to end
 * minus start. That constant is resolved through a bootstrap method on Bootstraps and cached in
 * the nested ConstantCache, so only the first call performs the lookup. A failed lookup is cached
 * too and rethrown by every later call to length.
 */
package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

public record Span(Axis origin, long start, long end) {
  long length() {
    // Long arithmetic wraps on overflow without error. For an empty span with start 9 and end 3,
    // the difference is -6 before the adjustment is added.
    return this.end - this.start + adjustment();
  }

  /** True when start lies past end, so the span holds no position. */
  boolean isEmpty() {
    return this.start > this.end;
  }

  private static long adjustment() {
    // Cell 0 holds the adjustment, resolved once with long.class and two numeric arguments.
    ConstantCache linked = ConstantCache.cells.get(0);
    if (linked == null) {
      try {
        linked =
            ConstantCache.keep(
                0,
                ConstantCache.constant(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "a",
                    long.class,
                    -8834664773886706737L,
                    -248161223),
                null);
      } catch (LinkageError error) {
        // Caching the error makes every later length call rethrow it rather than retry.
        linked = ConstantCache.keep(0, null, error);
      }
    }

    return (Long) linked.get();
  }

  private static MethodHandle bootstrapHandle() {
    // Cell 1 holds the bootstrap handle, found on the first call to adjustment.
    ConstantCache linked = ConstantCache.cells.get(1);
    if (linked == null) {
      try {
        linked =
            ConstantCache.keep(
                1,
                MethodHandles.lookup().findStatic(Bootstraps.class, "a", bootstrapType()),
                null);
      } catch (ReflectiveOperationException error) {
        // failure converts the reflective exception into a LinkageError for caching.
        linked = ConstantCache.keep(1, null, ConstantCache.failure(error));
      } catch (LinkageError error) {
        linked = ConstantCache.keep(1, null, error);
      }
    }

    return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapType() {
    // Must equal the signature of Bootstraps.a for findStatic to succeed.
    return MethodType.methodType(
        Object.class,
        MethodHandles.Lookup.class,
        String.class,
        Class.class,
        long.class,
        int.class);
  }

  /**
   * Holds one resolved value or its LinkageError per cell; two cells serve this record's two
   * accessors.
   */
  private static final class ConstantCache {
    static final AtomicReferenceArray<ConstantCache> cells = new AtomicReferenceArray<>(2);

    final Object value;
    final LinkageError error;

    ConstantCache(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static ConstantCache keep(int cell, Object value, LinkageError error) {
      // Only the first entry for a cell is kept, and every caller receives that stored entry.
      cells.compareAndSet(cell, null, new ConstantCache(value, error));
      return cells.get(cell);
    }

    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        Object made = bootstrap.invokeWithArguments(arguments);
        if (!(made instanceof CallSite)) {
          throw new ClassCastException();
        }

        if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
          throw new WrongMethodTypeException();
        }

        return made;
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    /**
     * Rejects a bootstrap without a leading Lookup parameter. The identity cast to long.class
     * makes a wrongly typed or null result fail, wrapped as BootstrapMethodError.
     */
    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }

        return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      throw (T) thrown;
    }

    /**
     * Returns a LinkageError cause unchanged. Otherwise builds the matching Error, with the
     * original cause, or the exception itself, as its cause.
     */
    static LinkageError failure(ReflectiveOperationException thrown) {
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

/*
 * A pair of double bounds with two shared constant ranges and a float-based factory. The bounds of
 * UNIT and ZERO_ONE come from four double constants resolved through a bootstrap method on
 * Bootstraps. Each constant is cached in its own cell of the nested ConstantCache. Because these
 * constants are read by static initializers, a failed lookup escapes while Range itself is
 * initializing.
 */
package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

public record Range(double min, double max) {
  /**
   * UNIT is built first, so its accessors fill cells 0 and 2, and bootstrapHandle fills cell 1,
   * before ZERO_ONE's accessors use cells 3 and 4.
   */
  static final Range UNIT = new Range(unitMin(), unitMax());
  static final Range ZERO_ONE = new Range(zeroOneMin(), zeroOneMax());

  static Range of(float min, float max) {
    return new Range(Palette.toDouble(min), Palette.toDouble(max));
  }

  public boolean isEmpty() {
    // The negated <= also treats a NaN bound as empty: Range(NaN, 1) and Range(2, 1) are both
    // empty, while Range(1, 1) is not.
    return !(min <= max);
  }

  private static double unitMin() {
    // Cell 0 is resolved once through the bootstrap handle with a name, double.class and two
    // numeric arguments, then read from the cache.
    ConstantCache linked = ConstantCache.cells.get(0);
    if (linked == null) {
      try {
        linked =
            ConstantCache.keep(
                0,
                ConstantCache.constant(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "d",
                    double.class,
                    -6150507713984250805L,
                    592474213),
                null);
      } catch (LinkageError error) {
        // The stored error is rethrown by get rather than retried; here that happens during class
        // initialization.
        linked = ConstantCache.keep(0, null, error);
      }
    }

    return (Double) linked.get();
  }

  private static MethodHandle bootstrapHandle() {
    // Cell 1 holds the handle shared by all four constant accessors in this record.
    ConstantCache linked = ConstantCache.cells.get(1);
    if (linked == null) {
      try {
        linked =
            ConstantCache.keep(
                1,
                MethodHandles.lookup().findStatic(Bootstraps.class, "a", bootstrapType()),
                null);
      } catch (ReflectiveOperationException error) {
        // failure turns the reflective exception into the matching LinkageError.
        linked = ConstantCache.keep(1, null, ConstantCache.failure(error));
      } catch (LinkageError error) {
        linked = ConstantCache.keep(1, null, error);
      }
    }

    return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapType() {
    // This type must equal the signature of Bootstraps.a, or the handle lookup fails for every
    // accessor.
    return MethodType.methodType(
        Object.class,
        MethodHandles.Lookup.class,
        String.class,
        Class.class,
        long.class,
        int.class);
  }

  private static double unitMax() {
    // Same pattern as unitMin, using cell 2 and its own name and arguments.
    ConstantCache linked = ConstantCache.cells.get(2);
    if (linked == null) {
      try {
        linked =
            ConstantCache.keep(
                2,
                ConstantCache.constant(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "a",
                    double.class,
                    2910825780639067715L,
                    501344221),
                null);
      } catch (LinkageError error) {
        linked = ConstantCache.keep(2, null, error);
      }
    }

    return (Double) linked.get();
  }

  private static double zeroOneMin() {
    // Uses cell 3 and its own name and arguments.
    ConstantCache linked = ConstantCache.cells.get(3);
    if (linked == null) {
      try {
        linked =
            ConstantCache.keep(
                3,
                ConstantCache.constant(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "b",
                    double.class,
                    -5741560617304687408L,
                    414390816),
                null);
      } catch (LinkageError error) {
        linked = ConstantCache.keep(3, null, error);
      }
    }

    return (Double) linked.get();
  }

  private static double zeroOneMax() {
    // Uses cell 4, the last slot of the five-cell array.
    ConstantCache linked = ConstantCache.cells.get(4);
    if (linked == null) {
      try {
        linked =
            ConstantCache.keep(
                4,
                ConstantCache.constant(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "c",
                    double.class,
                    -5642561048261817667L,
                    -1508532733),
                null);
      } catch (LinkageError error) {
        linked = ConstantCache.keep(4, null, error);
      }
    }

    return (Double) linked.get();
  }

  /**
   * Holds a resolved constant or the LinkageError from resolving it; the array is sized to this
   * record's five accessors.
   */
  private static final class ConstantCache {
    static final AtomicReferenceArray<ConstantCache> cells = new AtomicReferenceArray<>(5);

    final Object value;
    final LinkageError error;

    ConstantCache(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static ConstantCache keep(int cell, Object value, LinkageError error) {
      // Only the first entry stored in a cell survives; racing callers all get that same entry
      // back.
      cells.compareAndSet(cell, null, new ConstantCache(value, error));
      return cells.get(cell);
    }

    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * Requires the bootstrap to return a CallSite whose target type equals arguments[2]; any
     * failure other than an Error is wrapped as BootstrapMethodError.
     */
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

    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }

        // The identity handle casts the bootstrap's result to arguments[2], here double.class, so
        // a wrong type or null fails and is wrapped below.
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
     * Keeps an existing LinkageError cause, otherwise picks the Error that matches the reflective
     * exception and records the original as its cause.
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

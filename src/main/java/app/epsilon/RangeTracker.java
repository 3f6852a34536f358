/*
 * Tracks the smallest and largest doubles seen so far. The starting bounds come from two double
 * constants resolved through a bootstrap method on Bootstraps. Resolution happens when the first
 * tracker is created, and the results are cached in the nested ConstantCache for later instances.
 * include widens the bounds in place.
 */
package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

final class RangeTracker {
  double min = initialMin();
  double max = initialMax();

  int counter;

  /**
   * Math.min and Math.max propagate NaN, so one NaN leaves both bounds NaN from then on. From
   * bounds 1 and 5, include(3) changes nothing, while include(7) raises max to 7.
   */
  void include(double value) {
    this.min = Math.min(this.min, value);
    this.max = Math.max(this.max, value);
  }

  private static double initialMin() {
    // Cell 0 holds the starting minimum. It is resolved on the first construction and reused by
    // every later RangeTracker.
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
                    double.class,
                    -7444000039184477427L,
                    1994439679),
                null);
      } catch (LinkageError error) {
        // Once cached, this error is thrown from the field initializer of every new RangeTracker.
        linked = ConstantCache.keep(0, null, error);
      }
    }

    return (Double) linked.get();
  }

  private static MethodHandle bootstrapHandle() {
    // Cell 1 holds the bootstrap handle shared by both starting-bound accessors.
    ConstantCache linked = ConstantCache.cells.get(1);
    if (linked == null) {
      try {
        linked =
            ConstantCache.keep(
                1,
                MethodHandles.lookup().findStatic(Bootstraps.class, "a", bootstrapType()),
                null);
      } catch (ReflectiveOperationException error) {
        // Converts the reflective failure with failure so it can be cached as a LinkageError.
        linked = ConstantCache.keep(1, null, ConstantCache.failure(error));
      } catch (LinkageError error) {
        linked = ConstantCache.keep(1, null, error);
      }
    }

    return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapType() {
    // Must equal the signature of Bootstraps.a, or neither starting bound can be resolved.
    return MethodType.methodType(
        Object.class,
        MethodHandles.Lookup.class,
        String.class,
        Class.class,
        long.class,
        int.class);
  }

  private static double initialMax() {
    // Cell 2 holds the starting maximum, with its own name and arguments.
    ConstantCache linked = ConstantCache.cells.get(2);
    if (linked == null) {
      try {
        linked =
            ConstantCache.keep(
                2,
                ConstantCache.constant(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "b",
                    double.class,
                    1707650879821088096L,
                    1468133208),
                null);
      } catch (LinkageError error) {
        linked = ConstantCache.keep(2, null, error);
      }
    }

    return (Double) linked.get();
  }

  /**
   * Caches a resolved constant or its LinkageError. The array has three slots, matching this
   * class's three accessors.
   */
  private static final class ConstantCache {
    static final AtomicReferenceArray<ConstantCache> cells = new AtomicReferenceArray<>(3);

    final Object value;
    final LinkageError error;

    ConstantCache(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static ConstantCache keep(int cell, Object value, LinkageError error) {
      // compareAndSet keeps the first entry for a cell, so concurrent constructors all share one
      // result.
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
     * Checks that the bootstrap takes a Lookup first, then casts its result through an identity
     * handle of the requested type. Non-Error failures become BootstrapMethodError.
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
     * Maps IllegalAccessException, NoSuchMethodException and NoSuchFieldException to their Error
     * forms and anything else to IncompatibleClassChangeError, unless the cause is already a
     * LinkageError.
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

/*
 * Packs a BoundingBox2 into per-axis ranges. fromSource reads min and max for axes 0 and 1 and for
 * a third axis index taken from linked cell 0. coordsAt turns each pair into a two-ended array, or
 * into null when min and max equal the doubles linked in cells 2 and 3. Those values come from a
 * bootstrap handle in cell 1 and are cached per cell in this class's own ConstantLinkage.
 */
package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Each coordinate array is either null or holds the low bound at index 0 and the high bound at
 * index 1; items is kept as passed.
 */
record PointSet(double[] xs, double[] ys, double[] zs, List items) {
  static PointSet fromSource(BoundingBox2 source, List items) {
    return new PointSet(
      coordsAt(source, 0),
      coordsAt(source, 1),
      coordsAt(source, linkedInt0()),
      items
    );
  }

  /**
   * Both bounds must match their linked doubles to get null; if only one matches, an array is
   * still built.
   */
  private static double[] coordsAt(BoundingBox2 source, int axis) {
    double low = source.min(axis);
    double high = source.max(axis);
    // This is plain == on doubles, so a NaN bound never matches and always yields an array, while
    // -0.0 counts as equal to 0.0.
    if (low == linkedDouble1() && high == linkedDouble2()) {
      return null;
    } else {
      // The length comes from linked cell 4 and must be at least 2, because indices 0 and 1 are
      // written; any further slots stay 0.0.
      double[] range = new double[linkedInt3()];
      range[0] = low;
      range[1] = high;
      return range;
    }
  }

  /**
   * Links cell 0 on first call and unboxes it; this value picks which source axis is read for zs.
   */
  private static int linkedInt0() {
    ConstantLinkage linked = ConstantLinkage.cells.get(0);
    if (linked == null) {
      try {
        linked = ConstantLinkage.keep(
          0,
          ConstantLinkage.constant(
            linkedMethodHandle(),
            MethodHandles.lookup(),
            "a",
            int.class,
            -7916971050324257646L,
            2063453065
          ),
          null
        );
      } catch (LinkageError error) {
        linked = ConstantLinkage.keep(0, null, error);
      }
    }

    return ((Integer)linked.get()).intValue();
  }

  /**
   * Looks up Bootstraps.a with type (Lookup, String, Class, long, int) returning Object; a
   * reflective failure is cached as its matching LinkageError.
   */
  private static MethodHandle linkedMethodHandle() {
    ConstantLinkage linked = ConstantLinkage.cells.get(1);
    if (linked == null) {
      try {
        linked = ConstantLinkage.keep(
          1,
          MethodHandles.lookup()
            .findStatic(
              Bootstraps.class,
              "a",
              MethodType.methodType(
                Object.class,
                new Class<?>[]{MethodHandles.Lookup.class, String.class, Class.class, Long.TYPE, Integer.TYPE}
              )
            ),
          null
        );
      } catch (ReflectiveOperationException failure) {
        linked = ConstantLinkage.keep(1, null, ConstantLinkage.failure(failure));
      } catch (LinkageError error) {
        linked = ConstantLinkage.keep(1, null, error);
      }
    }

    return (MethodHandle)linked.get();
  }

  /**
   * Uses the same pattern for cell 2, but with double.class, so the result is cast to Double
   * before unboxing.
   */
  private static double linkedDouble1() {
    ConstantLinkage linked = ConstantLinkage.cells.get(2);
    if (linked == null) {
      try {
        linked = ConstantLinkage.keep(
          2,
          ConstantLinkage.constant(linkedMethodHandle(), MethodHandles.lookup(), "b", double.class, 8396998700565186734L, 1328723607),
          null
        );
      } catch (LinkageError error) {
        linked = ConstantLinkage.keep(2, null, error);
      }
    }

    return ((Double)linked.get()).doubleValue();
  }

  private static double linkedDouble2() {
    ConstantLinkage linked = ConstantLinkage.cells.get(3);
    if (linked == null) {
      try {
        linked = ConstantLinkage.keep(
          3,
          ConstantLinkage.constant(linkedMethodHandle(), MethodHandles.lookup(), "c", double.class, -2760743857183440637L, 673637072),
          null
        );
      } catch (LinkageError error) {
        linked = ConstantLinkage.keep(3, null, error);
      }
    }

    return ((Double)linked.get()).doubleValue();
  }

  private static int linkedInt3() {
    ConstantLinkage linked = ConstantLinkage.cells.get(4);
    if (linked == null) {
      try {
        linked = ConstantLinkage.keep(
          4,
          ConstantLinkage.constant(linkedMethodHandle(), MethodHandles.lookup(), "d", int.class, 8389908476941271035L, -1507267831),
          null
        );
      } catch (LinkageError error) {
        linked = ConstantLinkage.keep(4, null, error);
      }
    }

    return ((Integer)linked.get()).intValue();
  }

  // Caches each dynamically linked value, or the error raised while linking it, per cell.
  private static final class ConstantLinkage {
    /**
     * This static array belongs to the nested class private to PointSet, so its cells are separate
     * from those of other classes.
     */
    static final AtomicReferenceArray<ConstantLinkage> cells = new AtomicReferenceArray<>(5);
    final Object value;
    final LinkageError error;

    ConstantLinkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * The first entry stored in a slot stays, and a losing concurrent caller gets the winner's
     * value or error.
     */
    static ConstantLinkage keep(int cell, Object value, LinkageError error) {
      cells.compareAndSet(cell, null, new ConstantLinkage(value, error));
      return cells.get(cell);
    }

    /**
     * Rethrows the cached error on every call, so a failed link fails the same way each time.
     */
    Object get() {
      if (this.error != null) {
        throw this.error;
      } else {
        return this.value;
      }
    }

    /**
     * Errors pass through unchanged, while any other throwable, including the checks' own
     * exceptions, is wrapped in BootstrapMethodError.
     */
    static Object site(MethodHandle bootstrap, Object... arguments) {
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

    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        // A handle taking fewer than two parameters, or not starting with Lookup, is rejected with
        // BootstrapMethodError before it is invoked.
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
     * At most one subclass test matches, so later ifs never override an earlier match; the cause
     * set is the exception's own cause when present, else the exception itself.
     */
    static LinkageError failure(ReflectiveOperationException thrown) {
      if (thrown.getCause() instanceof LinkageError) {
        return (LinkageError)thrown.getCause();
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

        error.initCause(thrown.getCause() != null ? thrown.getCause() : thrown);
        return error;
      }
    }

    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      throw (T) thrown;
    }
  }
}

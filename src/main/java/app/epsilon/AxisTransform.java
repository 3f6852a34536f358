/*
 * Pins one coordinate to a fixed value. apply overwrites the x, y or z component of a Vec3, and
 * applyAt swaps an Interval3 for a point only when the queried axis matches. Both methods also
 * read integer constants that are resolved lazily through a bootstrap method found on Bootstraps.
 * Each constant is stored in its own cell of the nested ConstantCache, so later calls reuse the
 * stored entry. A lookup failure is stored the same way and is rethrown from every later call that
 * needs that constant, so it surfaces from apply or applyAt.
 */
package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

public record AxisTransform(int axis, double value) implements Transform {
  @Override
  public Vec3 apply(Vec3 in) {
    // Axis 0 sets x, axis 1 sets y, and any other value, negative ones included, sets z; for
    // example, axis 1 with value 4 turns (1, 2, 3) into (1, 4, 3).
    Vec3 out;
    if (this.axis == 0) {
      out = new Vec3(this.value, in.y(), in.z());
    } else if (this.axis == 1) {
      if (opaqueC() == 0) {
        // The constant is cached after its first lookup, so this loop either leaves at its first
        // test or keeps spinning; it never changes out.
        while (true) {
          if (opaqueA() == 0) {
            break;
          }
        }
      }

      out = new Vec3(in.x(), this.value, in.z());
    } else {
      out = new Vec3(in.x(), in.y(), this.value);
      // A nonzero constant returns here, before the shared loop below; both paths hand back the
      // same vector.
      if (opaqueD() != 0) {
        return out;
      }
    }

    while (true) {
      if (opaqueB() == 0) {
        break;
      }
    }

    return out;
  }

  @Override
  public Interval3 applyAt(int axis, Interval3 value, Vec3 delta) {
    // delta is not read. A matching axis yields Interval3.point(this.value), and any other axis
    // returns the given interval itself; for example, axis 2 on a transform for axis 0 changes
    // nothing.
    Interval3 out;
    if (axis == this.axis) {
      if (opaqueA() == 0) {
        while (true) {
          if (opaqueB() == 0) {
            break;
          }
        }
      }

      out = Interval3.point(this.value);
    } else {
      out = value;
    }

    return out;
  }

  private static int opaqueC() {
    // Cell 0 belongs to this constant. The first caller resolves it through the bootstrap handle
    // using the name, type and two numeric arguments below, and every later call reads the cached
    // entry.
    ConstantCache linked = ConstantCache.cells.get(0);
    if (linked == null) {
      try {
        linked =
            ConstantCache.keep(
                0,
                ConstantCache.constant(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "c",
                    int.class,
                    -4932218508471924660L,
                    1387716040),
                null);
      } catch (LinkageError error) {
        // Caching the error makes get rethrow it on every later call instead of retrying the
        // lookup.
        linked = ConstantCache.keep(0, null, error);
      }
    }

    return (Integer) linked.get();
  }

  private static MethodHandle bootstrapHandle() {
    // The bootstrap handle lives in cell 1 and is shared by the four constant accessors. A failure
    // while finding it reaches their LinkageError handlers and is cached in their cells too.
    ConstantCache linked = ConstantCache.cells.get(1);
    if (linked == null) {
      try {
        linked =
            ConstantCache.keep(
                1,
                MethodHandles.lookup().findStatic(Bootstraps.class, "a", bootstrapType()),
                null);
      } catch (ReflectiveOperationException error) {
        // A reflective failure is turned into a LinkageError by failure so it fits the same cache
        // entry.
        linked = ConstantCache.keep(1, null, ConstantCache.failure(error));
      } catch (LinkageError error) {
        linked = ConstantCache.keep(1, null, error);
      }
    }

    return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapType() {
    // This type must match the signature of Bootstraps.a exactly, or findStatic fails and every
    // accessor rethrows the cached error.
    return MethodType.methodType(
        Object.class,
        MethodHandles.Lookup.class,
        String.class,
        Class.class,
        long.class,
        int.class);
  }

  private static int opaqueA() {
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
                    int.class,
                    997065925598173684L,
                    -1756767628),
                null);
      } catch (LinkageError error) {
        linked = ConstantCache.keep(2, null, error);
      }
    }

    return (Integer) linked.get();
  }

  private static int opaqueD() {
    ConstantCache linked = ConstantCache.cells.get(3);
    if (linked == null) {
      try {
        linked =
            ConstantCache.keep(
                3,
                ConstantCache.constant(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "d",
                    int.class,
                    6319623828935801269L,
                    1071576051),
                null);
      } catch (LinkageError error) {
        linked = ConstantCache.keep(3, null, error);
      }
    }

    return (Integer) linked.get();
  }

  private static int opaqueB() {
    ConstantCache linked = ConstantCache.cells.get(4);
    if (linked == null) {
      try {
        linked =
            ConstantCache.keep(
                4,
                ConstantCache.constant(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "b",
                    int.class,
                    -1431141281694078149L,
                    -728364396),
                null);
      } catch (LinkageError error) {
        linked = ConstantCache.keep(4, null, error);
      }
    }

    return (Integer) linked.get();
  }

  /**
   * Each entry holds either a resolved value or the LinkageError from resolving it. The cells
   * array has one slot per accessor in this class, five here, so adding an accessor needs a larger
   * array.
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
      // compareAndSet lets only the first entry for a cell stick. A thread that loses a race
      // returns the winner's entry, so all callers see the same value or the same error.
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
     * Runs a bootstrap and requires a CallSite whose target type equals arguments[2]. A wrong
     * result raises ClassCastException or WrongMethodTypeException, which the last catch wraps in
     * BootstrapMethodError.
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
        // Rejects a bootstrap that cannot take a Lookup as its first argument, before calling it.
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }

        // Passing the result through an identity handle of the requested type casts it, so a wrong
        // boxed type or a null fails here and ends up wrapped as BootstrapMethodError.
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
     * A LinkageError cause is returned as it is. Otherwise IllegalAccessException,
     * NoSuchMethodException and NoSuchFieldException map to their Error forms, and anything else
     * maps to IncompatibleClassChangeError.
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

      // The cause is set to the original cause when there is one, else to the exception itself;
      // for example, a bare NoSuchMethodException becomes a NoSuchMethodError caused by it.
      error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
      return error;
    }
  }
}

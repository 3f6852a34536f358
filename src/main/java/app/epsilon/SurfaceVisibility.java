/*
 * Decides, for entries of a RouteBuffer, whether the face at an index counts as visible, and
 * caches each answer in a byte array. create has the painter turn the from and to points into
 * lower and upper bounds at each listed index. It builds a primary box from the from uppers to the
 * to lowers only when every index is ordered, and always builds a secondary box over the full
 * range. isVisible asks the painter's Collider whether the face is blocked by these boxes and
 * stores the outcome the first time an index is queried.
 */
package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

final class SurfaceVisibility {
  /**
   * Set once in the static block: entries 0 and 1 hold 0 and 1, and a further entry at a linked
   * position holds a linked value. Every entry must be a valid index into the from and to arrays
   * and into all four bound arrays in create.
   */
  private static final int[] indices;

  private final Collider tester;
  private final RouteBuffer layout;
  private final BoundingBox primary;
  private final BoundingBox secondary;

  /**
   * One byte per layout entry. Zero means the index has not been decided yet, and any nonzero byte
   * is reused as the stored answer.
   */
  private final byte[] visibility;

  static {
    int[] values = new int[bootstrapInt0()];
    values[0] = 0;
    values[1] = 1;
    values[bootstrapInt1()] = bootstrapInt2();
    indices = values;
  }

  private SurfaceVisibility(Collider tester, RouteBuffer layout, BoundingBox primary, BoundingBox secondary) {
    this.tester = tester;
    this.layout = layout;
    this.primary = primary;
    this.secondary = secondary;
    // Sized from layout at construction, so indices passed to isVisible must be below
    // layout.size() as it was at that time.
    visibility = new byte[layout.size()];
  }

  /**
   * ANDs the isBelow result for each index into ordered. Example: if a single index fails isBelow,
   * ordered is false, the primary box is null, and every face then takes the zero-flag path in
   * isVisible.
   */
  static SurfaceVisibility create(ConstraintSolver painter, RouteBuffer layout, Vector[] from, Vector[] to) {
    double[] lowerFrom = new double[bootstrapInt0()];
    double[] upperFrom = new double[bootstrapInt3()];
    double[] lowerTo = new double[lowerToLength()];
    double[] upperTo = new double[upperToLength()];
    boolean ordered = true;
    for (int i : indices) {
      lowerFrom[i] = painter.lowerOf(from[i]);
      upperFrom[i] = painter.upperOf(from[i]);
      lowerTo[i] = painter.lowerOf(to[i]);
      upperTo[i] = painter.upperOf(to[i]);
      ordered &= Collider.isBelow(upperFrom[i], lowerTo[i]);
    }
    // The secondary box always exists and spans lowerFrom to upperTo; the primary box spans
    // upperFrom to lowerTo.
    return new SurfaceVisibility(painter.getTracker(), layout,
        ordered ? toBounds(upperFrom, lowerTo) : null,
        toBounds(lowerFrom, upperTo));
  }

  /**
   * On the first query for an index, visibleFlag is 0 when there is no primary box, or when the
   * face is clear of the primary box but blocked by the secondary one. In every other case the
   * flag is 1, including a face blocked by the primary box. The answer is always read back from
   * the stored byte.
   */
  boolean isVisible(int index) {
    if (this.visibility[index] == 0) {
      if (entryGuard() == 0) {
        while (true) {
          if (loopGuard() == 0) {
            break;
          }
        }
      }
      int visibleFlag;
      // The labelled block lets each branch set visibleFlag and leave; the guard checks never
      // change which value is set.
      decided: {
        if (primary != null) {
          if (branchGuard() == 0) {
            while (true) {
              if (loopGuard() == 0) {
                break;
              }
            }
          }
          if (!tester.isFaceBlocked(layout, index, primary)) {
            if (branchGuard() == 0) {
              while (true) {
                if (entryGuard() == 0) {
                  break;
                }
              }
            }
            if (tester.isFaceBlocked(layout, index, secondary)) {
              visibleFlag = 0;
              break decided;
            }
            if (exitGuard() != 0) {
              visibleFlag = 1;
              break decided;
            }
          }
          while (true) {
            if (exitGuard() == 0) {
              break;
            }
          }
          visibleFlag = 1;
        } else {
          visibleFlag = 0;
        }
      }
      // A zero flag stores 1; a nonzero flag stores the linked constant cast to byte.
      int state;
      if (visibleFlag != 0) {
        if (branchGuard() == 0) {
          while (true) {
            if (entryGuard() == 0) {
              break;
            }
          }
        }
        state = bootstrapInt1();
      } else {
        state = 1;
      }
      visibility[index] = (byte) state;
    }
    boolean visible;
    // True only when the stored byte equals that same linked constant, so a zero flag gives true
    // only if the constant is 1.
    if (this.visibility[index] == bootstrapInt1()) {
      if (loopGuard() == 0) {
        while (true) {
          if (entryGuard() == 0) {
            break;
          }
        }
      }
      visible = true;
    } else {
      visible = false;
    }
    return visible;
  }

  /**
   * Reads entries 0 and 1 of each array plus a third entry, whose index comes from one linked
   * constant for the lower array and another for the upper array.
   */
  private static BoundingBox toBounds(double[] lower, double[] upper) {
    return new BoundingBox(lower[0], lower[1], lower[bootstrapInt2()], upper[0], upper[1], upper[upperThirdIndex()]);
  }

  /**
   * Reads cell 0 and links it on first use through the handle in cell 1. The static block calls
   * this during class initialization, so a link failure here stops the class from initializing.
   */
  private static int bootstrapInt0() {
    ConstantLinkage linked = ConstantLinkage.cells.get(0);
    if (linked == null) {
      try {
        linked = ConstantLinkage.keep(0,
            ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class,
                -5519655223840501027L, -449673708), null);
      } catch (LinkageError error) {
        linked = ConstantLinkage.keep(0, null, error);
      }
    }
    return (int) linked.get();
  }

  private static int bootstrapInt1() {
    ConstantLinkage linked = ConstantLinkage.cells.get(2);
    if (linked == null) {
      try {
        linked = ConstantLinkage.keep(2,
            ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class,
                5484167392136683910L, 1904526336), null);
      } catch (LinkageError error) {
        linked = ConstantLinkage.keep(2, null, error);
      }
    }
    return (int) linked.get();
  }

  private static int bootstrapInt3() {
    ConstantLinkage linked = ConstantLinkage.cells.get(4);
    if (linked == null) {
      try {
        linked = ConstantLinkage.keep(4,
            ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class,
                1027694185353908627L, 864594672), null);
      } catch (LinkageError error) {
        linked = ConstantLinkage.keep(4, null, error);
      }
    }
    return (int) linked.get();
  }

  private static int bootstrapInt2() {
    ConstantLinkage linked = ConstantLinkage.cells.get(3);
    if (linked == null) {
      try {
        linked = ConstantLinkage.keep(3,
            ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class,
                -2920521943623734015L, -742630882), null);
      } catch (LinkageError error) {
        linked = ConstantLinkage.keep(3, null, error);
      }
    }
    return (int) linked.get();
  }

  private static int lowerToLength() {
    ConstantLinkage linked = ConstantLinkage.cells.get(5);
    if (linked == null) {
      try {
        linked = ConstantLinkage.keep(5,
            ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class,
                -5720466228312779953L, 1332239571), null);
      } catch (LinkageError error) {
        linked = ConstantLinkage.keep(5, null, error);
      }
    }
    return (int) linked.get();
  }

  private static int upperToLength() {
    ConstantLinkage linked = ConstantLinkage.cells.get(6);
    if (linked == null) {
      try {
        linked = ConstantLinkage.keep(6,
            ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "d", int.class,
                -9084246938843206406L, 1808407472), null);
      } catch (LinkageError error) {
        linked = ConstantLinkage.keep(6, null, error);
      }
    }
    return (int) linked.get();
  }

  // Guard values resolved at link time; the guarded loops exit once a guard reads zero.
  private static int entryGuard() {
    ConstantLinkage linked = ConstantLinkage.cells.get(7);
    if (linked == null) {
      try {
        linked = ConstantLinkage.keep(7,
            ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class,
                -6335896785735799047L, -631989861), null);
      } catch (LinkageError error) {
        linked = ConstantLinkage.keep(7, null, error);
      }
    }
    return (int) linked.get();
  }

  private static int loopGuard() {
    ConstantLinkage linked = ConstantLinkage.cells.get(8);
    if (linked == null) {
      try {
        linked = ConstantLinkage.keep(8,
            ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class,
                -6306447572855030583L, 1050296380), null);
      } catch (LinkageError error) {
        linked = ConstantLinkage.keep(8, null, error);
      }
    }
    return (int) linked.get();
  }

  private static int branchGuard() {
    ConstantLinkage linked = ConstantLinkage.cells.get(9);
    if (linked == null) {
      try {
        linked = ConstantLinkage.keep(9,
            ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "d", int.class,
                2857764823913718353L, 800173293), null);
      } catch (LinkageError error) {
        linked = ConstantLinkage.keep(9, null, error);
      }
    }
    return (int) linked.get();
  }

  private static int exitGuard() {
    ConstantLinkage linked = ConstantLinkage.cells.get(10);
    if (linked == null) {
      try {
        linked = ConstantLinkage.keep(10,
            ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class,
                1760056255502759079L, 331925034), null);
      } catch (LinkageError error) {
        linked = ConstantLinkage.keep(10, null, error);
      }
    }
    return (int) linked.get();
  }

  private static int upperThirdIndex() {
    ConstantLinkage linked = ConstantLinkage.cells.get(11);
    if (linked == null) {
      try {
        linked = ConstantLinkage.keep(11,
            ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "d", int.class,
                6387688580488328486L, 806673207), null);
      } catch (LinkageError error) {
        linked = ConstantLinkage.keep(11, null, error);
      }
    }
    return (int) linked.get();
  }

  /**
   * Holds one linked result per index, the value or its LinkageError, set once and never replaced;
   * cell 1 holds the bootstrap handle.
   */
  private static final class ConstantLinkage {
    /**
     * Twelve cells, matching indices 0 to 11, which the accessors here use one each.
     */
    static final AtomicReferenceArray<ConstantLinkage> cells = new AtomicReferenceArray<>(12);
    final Object value;
    final LinkageError error;

    ConstantLinkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * Only the first entry stored for a cell survives, and every caller gets that entry back, even
     * one that lost a race.
     */
    static ConstantLinkage keep(int cell, Object value, LinkageError error) {
      cells.compareAndSet(cell, null, new ConstantLinkage(value, error));
      return cells.get(cell);
    }

    /**
     * Rethrows a cached failure on every read, without retrying the link.
     */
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
     * Checks that the handle takes a Lookup first and has at least two parameters, calls it, and
     * converts the result to the class in arguments[2]. Non-Error throwables are wrapped in
     * BootstrapMethodError.
     */
    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return java.lang.invoke.MethodHandles.identity((Class<?>) arguments[2])
            .invoke(bootstrap.invokeWithArguments(arguments));
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    /**
     * Returns a LinkageError cause unchanged; otherwise picks the Error that matches the
     * reflective exception type, defaulting to IncompatibleClassChangeError, and attaches the
     * cause or the exception itself.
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

    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      throw (T) thrown;
    }
  }

  /**
   * Looks up ConstantDecoder's static method a once and caches it in cell 1. A lookup failure is
   * cached and rethrown to each accessor that links afterwards.
   */
  private static MethodHandle bootstrapHandle() {
    ConstantLinkage linked = ConstantLinkage.cells.get(1);
    if (linked == null) {
      try {
        linked = ConstantLinkage.keep(1, java.lang.invoke.MethodHandles.lookup().findStatic(ConstantDecoder.class, "a", bootstrapType()), null);
      } catch (ReflectiveOperationException error) {
        linked = ConstantLinkage.keep(1, null, ConstantLinkage.failure(error));
      } catch (LinkageError error) {
        linked = ConstantLinkage.keep(1, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  /**
   * Rebuilt on each call; the signature matches the five arguments each accessor passes to
   * constant.
   */
  private static MethodType bootstrapType() {
    Class<?>[] parameters = new Class<?>[] {
        MethodHandles.Lookup.class,
        String.class,
        Class.class,
        long.class,
        int.class
    };
    return MethodType.methodType(Object.class, parameters);
  }
}

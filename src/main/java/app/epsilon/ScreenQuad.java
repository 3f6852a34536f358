/*
 * Holds the geometry of one screen quad and hands it to an EvalContext for drawing. create returns
 * a shared inert instance when the node has no eval context, and a new quad bound to that context
 * otherwise. setCorners derives a start and end point from the half width and two sign flags, then
 * fills corner slots offset by x, y and a fixed shift. drawSegment and drawEdge pass those values
 * to the renderer, so setCorners must run before either draw call. Every numeric constant is
 * fetched through ConstantLinkage, which links each value once per cell and caches the value or
 * its LinkageError.
 */
package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Instances come only from create and the static block, and EMPTY is the only instance whose
 * renderer is null.
 */
public final class ScreenQuad {
  /**
   * Returned by create for nodes without an eval context; with a null renderer, setCorners and
   * both draw methods return at once, so its points and corners stay null.
   */
  private static final ScreenQuad EMPTY;
  /**
   * These values are read during class initialization, so a failed link for any of their cells
   * surfaces as soon as the class is initialized.
   */
  private static final int segmentCount = bootstrapInt0();
  private static final int indexOffset = bootstrapInt1();
  private static final int stepSize = bootstrapInt2();
  private static final int bandCount = bootstrapInt3();

  /**
   * Target of every draw call; each public method checks it for null before doing anything.
   */
  private final EvalContext renderer;
  private final double halfWidth;
  /**
   * Written by setCorners and null until its first call; drawSegment passes both points to the
   * renderer as they are.
   */
  private Vector startPoint;
  private Vector endPoint;
  /**
   * Sized per instance by a linked constant; setCorners fills slot 0, slot 1 and two slots named
   * by further constants, and drawEdge reads slots by index, so its arguments must name filled
   * slots within this length.
   */
  private final Vector[] corners = new Vector[bootstrapInt5()];

  static {
    // Runs after the static field initializers above, so the cells those fields use are already
    // linked; EMPTY's half width is also a linked constant.
    EMPTY = new ScreenQuad(null, bootstrapDouble4());
  }

  private ScreenQuad(EvalContext renderer, double halfWidth) {
    this.renderer = renderer;
    this.halfWidth = halfWidth;
  }

  /**
   * Ignores halfWidth when node.evalContext is null and returns EMPTY. The quad to return is fixed
   * before any guard check, so the guards only decide whether the method returns at once or after
   * the trailing loop.
   */
  public static ScreenQuad create(NodeState node, double halfWidth) {
    ScreenQuad quad;
    if (node.evalContext == null) {
      if (bootstrapInt0() == 0) {
        while (true) {
          if (entryGuard() == 0) {
            break;
          }
        }
      }
      quad = EMPTY;
    } else {
      quad = new ScreenQuad(node.evalContext, halfWidth);
      if (loopGuard() != 0) {
        return quad;
      }
    }
    while (true) {
      if (branchGuard() == 0) {
        break;
      }
    }
    return quad;
  }

  /**
   * Recomputes startPoint, endPoint and the corner slots on each call. Example with halfWidth 2:
   * firstPositive true and secondPositive false give a start offset of 2 and an end offset of -2,
   * so startPoint is built from 0 and 2 and endPoint from the linked end coordinate and -2.
   */
  public void setCorners(boolean firstPositive, boolean secondPositive, int x, int y) {
    if (renderer == null) {
      if (bootstrapInt0() == 0) {
        while (true) {
          if (loopGuard() == 0) {
            return;
          }
        }
      }
      return;
    }
    double startOffset;
    // The labelled block lets the negative branch skip the trailing guard loop; either way
    // startOffset is already set when the block ends.
    start: {
      if (firstPositive) {
        if (branchGuard() == 0) {
          while (true) {
            if (entryGuard() == 0) {
              break;
            }
          }
        }
        startOffset = halfWidth;
      } else {
        startOffset = -halfWidth;
        if (entryGuard() != 0) {
          break start;
        }
      }
      while (true) {
        if (branchGuard() == 0) {
          break;
        }
      }
    }
    startPoint = Vector.of(0, startOffset);
    // The end point's first coordinate is a linked constant, while the start point's first
    // coordinate is always 0.
    int endX = bootstrapInt9();
    double endOffset;
    end: {
      if (secondPositive) {
        endOffset = halfWidth;
      } else {
        endOffset = -halfWidth;
        if (loopGuard() != 0) {
          break end;
        }
      }
      while (true) {
        if (loopGuard() == 0) {
          break;
        }
      }
    }
    endPoint = Vector.of(endX, endOffset);
    // Each corner pair is its point offset by Vector.splat of x or y, plus a second corner moved
    // further by the shared shift.
    Vector startCorner = Vector.add(startPoint, Vector.splat((double) x));
    Vector endCorner = Vector.add(endPoint, Vector.splat((double) y));
    Vector shift = Vector.splat(bootstrapDouble10());
    // Slots 0 and 1 hold the start pair; the end pair goes into the slots named by the two linked
    // indices, which must lie inside the corners array.
    corners[0] = startCorner;
    corners[1] = Vector.add(shift, startCorner);
    corners[bootstrapInt11()] = endCorner;
    corners[bootstrapInt12()] = Vector.add(shift, endCorner);
  }

  /**
   * Sends the current start and end points, with from and to unchanged, to the renderer's addQuad.
   * It does nothing on EMPTY, and before setCorners both points passed are null.
   */
  public void drawSegment(int from, int to) {
    if (renderer != null) {
      if (bootstrapInt0() == 0) {
        while (true) {
          if (entryGuard() == 0) {
            break;
          }
        }
      }
      renderer.addQuad(startPoint, endPoint, from, to);
      // The quad has already been sent here, so the guard only chooses between returning now and
      // running the trailing loop.
      if (branchGuard() != 0) {
        return;
      }
    }
    while (true) {
      if (loopGuard() == 0) {
        break;
      }
    }
  }

  /**
   * Asks the renderer for an edge between two corner slots and passes inner through unchanged. A
   * negative to skips the call, while from is used without a range check and must name a filled
   * slot.
   */
  public void drawEdge(int from, int to, boolean inner) {
    if (renderer != null) {
      if (bootstrapInt0() == 0) {
        while (true) {
          if (entryGuard() == 0) {
            break;
          }
        }
      }
      if (to >= 0) {
        if (branchGuard() == 0) {
          while (true) {
            if (loopGuard() == 0) {
              break;
            }
          }
        }
        // Corners come from the last setCorners call; a slot it never filled is passed as null.
        renderer.addEdge(corners[from], corners[to], inner);
      }
    }
  }

  /**
   * Each accessor like this reads its own cell. On first use, it has ConstantLinkage.constant call
   * the bootstrap handle with this class's lookup, a name, the wanted type and two numbers. The
   * value or the LinkageError is kept in the cell, and get then returns the value or rethrows the
   * error on every call.
   */
  private static int bootstrapInt0() {
    ConstantLinkage linked = ConstantLinkage.cells.get(0);
    if (linked == null) {
      try {
        linked = ConstantLinkage.keep(0,
            ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class,
                -5859834119569800619L, 1279221248), null);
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
            ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class,
                -7709821076270451083L, -2029980031), null);
      } catch (LinkageError error) {
        linked = ConstantLinkage.keep(2, null, error);
      }
    }
    return (int) linked.get();
  }

  private static int bootstrapInt2() {
    ConstantLinkage linked = ConstantLinkage.cells.get(3);
    if (linked == null) {
      try {
        linked = ConstantLinkage.keep(3,
            ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "d", int.class,
                -3778726045561808964L, 1249660769), null);
      } catch (LinkageError error) {
        linked = ConstantLinkage.keep(3, null, error);
      }
    }
    return (int) linked.get();
  }

  private static int bootstrapInt3() {
    ConstantLinkage linked = ConstantLinkage.cells.get(4);
    if (linked == null) {
      try {
        linked = ConstantLinkage.keep(4,
            ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class,
                5875466759357072993L, -1360448382), null);
      } catch (LinkageError error) {
        linked = ConstantLinkage.keep(4, null, error);
      }
    }
    return (int) linked.get();
  }

  /**
   * Same pattern with double.class; the boxed result is unboxed by the cast to double.
   */
  private static double bootstrapDouble4() {
    ConstantLinkage linked = ConstantLinkage.cells.get(5);
    if (linked == null) {
      try {
        linked = ConstantLinkage.keep(5,
            ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "b", double.class,
                6943541239174257224L, -115427575), null);
      } catch (LinkageError error) {
        linked = ConstantLinkage.keep(5, null, error);
      }
    }
    return (double) linked.get();
  }

  private static int bootstrapInt5() {
    ConstantLinkage linked = ConstantLinkage.cells.get(6);
    if (linked == null) {
      try {
        linked = ConstantLinkage.keep(6,
            ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class,
                -1767412204010945549L, -299600010), null);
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
            ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "d", int.class,
                -2786062795598228699L, -876255085), null);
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
                -8708153475344677993L, -2111026374), null);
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
            ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class,
                7518586942251788420L, 2034685676), null);
      } catch (LinkageError error) {
        linked = ConstantLinkage.keep(9, null, error);
      }
    }
    return (int) linked.get();
  }

  private static int bootstrapInt9() {
    ConstantLinkage linked = ConstantLinkage.cells.get(10);
    if (linked == null) {
      try {
        linked = ConstantLinkage.keep(10,
            ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class,
                -71639528910534055L, -677742858), null);
      } catch (LinkageError error) {
        linked = ConstantLinkage.keep(10, null, error);
      }
    }
    return (int) linked.get();
  }

  private static double bootstrapDouble10() {
    ConstantLinkage linked = ConstantLinkage.cells.get(11);
    if (linked == null) {
      try {
        linked = ConstantLinkage.keep(11,
            ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "d", double.class,
                1114091653815194042L, 30748514), null);
      } catch (LinkageError error) {
        linked = ConstantLinkage.keep(11, null, error);
      }
    }
    return (double) linked.get();
  }

  private static int bootstrapInt11() {
    ConstantLinkage linked = ConstantLinkage.cells.get(12);
    if (linked == null) {
      try {
        linked = ConstantLinkage.keep(12,
            ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class,
                5555721975839226900L, -1640301153), null);
      } catch (LinkageError error) {
        linked = ConstantLinkage.keep(12, null, error);
      }
    }
    return (int) linked.get();
  }

  private static int bootstrapInt12() {
    ConstantLinkage linked = ConstantLinkage.cells.get(13);
    if (linked == null) {
      try {
        linked = ConstantLinkage.keep(13,
            ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class,
                7375149145868977430L, 1742564420), null);
      } catch (LinkageError error) {
        linked = ConstantLinkage.keep(13, null, error);
      }
    }
    return (int) linked.get();
  }

  /**
   * Per-class store of linked results. Each index of cells holds at most one entry, set once and
   * never replaced, carrying either the value or the LinkageError raised while linking it. Cell 1
   * holds the bootstrap handle, and every other cell holds one constant.
   */
  private static final class ConstantLinkage {
    /**
     * Fourteen cells, matching indices 0 to 13, which the accessors in this class use one each.
     */
    static final AtomicReferenceArray<ConstantLinkage> cells = new AtomicReferenceArray<>(14);
    final Object value;
    final LinkageError error;

    ConstantLinkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * compareAndSet lets only the first stored entry win; a caller that loses a race gets back
     * that first entry rather than its own, so all readers see one result.
     */
    static ConstantLinkage keep(int cell, Object value, LinkageError error) {
      cells.compareAndSet(cell, null, new ConstantLinkage(value, error));
      return cells.get(cell);
    }

    /**
     * A cached failure is rethrown on every read, so a constant that failed to link keeps failing
     * and the bootstrap call is never retried.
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
     * Rejects a handle that takes fewer than two parameters or whose first parameter is not a
     * Lookup. It then calls the handle with the arguments and passes the result through an
     * identity handle for the class in arguments[2], which converts it to that type. Errors pass
     * through unchanged, and any other throwable is wrapped in a BootstrapMethodError.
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
     * Maps a reflective lookup failure to a LinkageError. A LinkageError cause is returned as is;
     * otherwise illegal access, missing method and missing field become their Error counterparts,
     * and anything else becomes an IncompatibleClassChangeError. The checked types are disjoint,
     * so at most one override applies.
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
      // The new error's cause is the original cause, or the exception itself when it has none.
      error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
      return error;
    }

    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      throw (T) thrown;
    }
  }

  /**
   * Resolves the static method a of ConstantDecoder with the signature from bootstrapType and
   * caches the handle in cell 1. A failed lookup is cached as a LinkageError, which each accessor
   * then catches, stores in its own cell and rethrows.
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
   * Rebuilt on each call: (Lookup, String, Class, long, int) returning Object, the shape of the
   * arguments the accessors pass to constant.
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

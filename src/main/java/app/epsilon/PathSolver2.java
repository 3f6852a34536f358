/*
 * Computes a list of cuts for a shape within a constraint context. When the bounding box of the
 * expanded options is large, solve first tries a single best move. Otherwise it evaluates into a
 * shared results list, renders obstacle faces against per-axis bounds, and then checks the shape's
 * sampled values for joinable score intervals, adding cuts as it goes. The same results list is
 * handed to evaluate, emitSegments and isMonotone in that order, and null is returned when the
 * check fails. Thresholds, sizes and offsets come from static readers that link each constant once
 * through a bootstrap method handle and cache either its value or its linkage error.
 */
package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

final class PathSolver2 {

  // Axis indices visited when building and emitting the bounds.
  private static final int[] order;

  private final ConstraintSolver context;
  private final Material shape;
  /**
   * Raw-typed output list shared with PathSolver.evaluate, ObstacleFace.render and context.addCut,
   * so its element types are fixed only by those callers.
   */
  private final List results;

  static {
    // The length comes from a linked constant and must be at least 2, because slots 0 and 1 are
    // written directly; a smaller value fails class initialization with an array index error. The
    // third write takes both its slot and its value from linked constants, and any slot not
    // written keeps 0.
    int[] values = new int[readInt0()];
    values[0] = 0;
    values[1] = 1;
    values[readInt1()] = readInt2();
    order = values;
  }

  private PathSolver2(ConstraintSolver context, Material shape) {

    this.context = context;
    this.shape = shape;

    results = new ArrayList<>();
  }

  /**
   * Each call builds a fresh solver, so results never carries entries from an earlier call.
   */
  static List compute(ConstraintSolver context, Material shape) {
    return new PathSolver2(context, shape).solve();
  }

  private List solve() {

    List options = PathSolver.expandOptions(shape);
    BoundingBox b = PathSolver.applyEntries(context, context.getSettings(), options);

    // Above a linked volume threshold a single best move is preferred over full evaluation.
    if (Collider.volumeOf(b) > readDouble3()) {

      // A found cut is returned alone while results stays empty; a null cut falls through to full
      // evaluation.
      Cut index = PathSolver.findBestMove(context, b, options);
      if (index != null) {

        if (readInt4() == 0) {
          while (true) {
            if (readInt5() == 0) break;
          }
        }

        return List.of(index);
      }
    }

    RouteBuffer buffer = PathSolver.evaluate(context, b, false, results);
    buffer.entries = List.of();

    emitSegments(buffer);

    // A failed check discards all accumulated work by returning null rather than a partial list.
    if (isMonotone()) {

      if (readInt6() == 0) {
        while (true) {
          if (readInt7() == 0) break;
        }
      }

      return results;
    }

    return null;
  }

  private void emitSegments(RouteBuffer buffer) {

    // Both arrays are indexed by the values in order, so their linked lengths must exceed every
    // entry of order.
    Vector[] upper = new Vector[readInt8()];
    Vector[] lower = new Vector[readInt0()];

    // All bounds are built before SurfaceVisibility.create, which receives the filled arrays.
    for (int i : order) {

      upper[i] = buildBound(true, i);
      lower[i] = buildBound(false, i);
    }

    SurfaceVisibility visibility = SurfaceVisibility.create(context, buffer, upper, lower);

    // For each axis, every buffer entry that visibility reports as not visible has its obstacle
    // faces collected and rendered; a face marked upper uses that axis's upper bound, otherwise
    // the lower one.
    for (int i : order) {

      for (int k = 0; k < buffer.size(); k++) {

        if (visibility.isVisible(k)) continue;

        List<ObstacleFace> boxes =
            (List<ObstacleFace>) ObstacleFace.collectBoxes(context.getTracker(), buffer, k, i);

        for (ObstacleFace box : boxes)
          box.render(context, results, box.isUpper() ? upper[i] : lower[i]);
      }
    }
  }

  /**
   * Builds one axis's bound on one side, starting from the context point on the opposite side,
   * since pointAt receives !upper. Axis 1 folds in the shape's anchor when present, then ends at
   * the shape limit for the lower bound, or, for an upper bound without an anchor, at a linked
   * constant. Other axes add the shape's side vector shifted by a linked distance.
   */
  private Vector buildBound(boolean upper, int i) {

    if (!upper && readInt5() == 0) {
      while (true) {
        if (readInt7() == 0) break;
      }
    }

    Vector cut = context.pointAt(i, !upper);

    if (i == 1) {

      if (readInt4() == 0) {
        while (true) {
          if (readInt7() == 0) break;
        }
      }

      anchored:
      {
        if (shape.hasAnchor()) {
          cut = Vector.combine(cut, shape.anchor());
          if (readInt7() != 0) break anchored;
        }

        while (true) {
          if (readInt5() == 0) break;
        }
      }

      if (!upper) return Vector.combine(cut, Vector.of(shape.limit()));

      if (!shape.hasAnchor()) {
        cut = Vector.combine(cut, Vector.of(readDouble9()));
        if (readInt5() != 0) return cut;
      }

      while (true) {
        if (readInt6() == 0) break;
      }

      return cut;
    }

    if (i == 0 && readInt4() == 0) {
      while (true) {
        if (readInt6() == 0) break;
      }
    }

    // Axis 0 uses the lower side and any other axis reaching here uses the upper side; shift
    // receives !upper as its direction.
    Vector side = i == 0 ? shape.lowerSide() : shape.upperSide();

    if (!upper && readInt4() == 0) {
      while (true) {
        if (readInt7() == 0) break;
      }
    }

    return Vector.combine(cut, Vector.shift(side, !upper, readDouble10()));
  }

  /**
   * Walks each distinct sample in ascending order and requires its candidate's score interval to
   * join the anchor's and, when two samples are too close to tell apart, the previous candidate's,
   * appending cuts along the way. Returns false at the first pair that cannot be joined.
   */
  private boolean isMonotone() {

    Vector anchor = Vector.of(shape.anchor());

    // Scores are narrowed to float, so the equality test against baseline below compares at float
    // precision.
    float baseline = (float) context.scoreOf(anchor);
    float limit = shape.limit();

    Vector previous = null;
    double level = readDouble11();

    context.getTracker().stats.ensure(shape.values().length);

    // sorted().distinct() visits duplicate samples once and in strictly increasing order, so
    // sample - level is always positive.
    for (double sample : Arrays.stream(shape.values()).sorted()
        .distinct().toArray()) {

      Vector candidate = Vector.of(Vector.scale(Vector.of(sample), shape.offset()));

      // Both cuts are added before the score filter, so candidates skipped below still contribute
      // them.
      context.addCut(results, candidate, readDouble10(), true);
      context.addCut(results, candidate, limit, false);

      float score = (float) context.scoreOf(candidate);
      // Candidates scoring below a linked lower bound or above limit are ignored entirely: they
      // need not connect and never become previous.
      if (score < readFloat12() || score > limit) continue;

      if (!connect(candidate, anchor)) return false;

      // A candidate scoring exactly the baseline has already joined the anchor and is not kept as
      // previous, so the next candidate is compared with the last one that scored differently.
      if (score == baseline) continue;

      if (previous != null) {

        // mag is the largest absolute interval end of either candidate, cast to float, so Math.ulp
        // takes its float overload. For mag 1.0 one ulp is 2^-23, about 1.19e-7, and the samples
        // count as spaced once their gap exceeds a linked multiple of that.
        float mag = (float) Math.max(Math.max(Math.abs(context.lowerOf(previous)),
                Math.abs(context.upperOf(previous))),
            Math.max(Math.abs(context.lowerOf(candidate)),
                Math.abs(context.upperOf(candidate))));

        boolean spaced = sample - level > readDouble13() * Math.ulp(mag);

        // Only samples too close to tell apart must also join each other; spaced ones need only
        // the anchor link above.
        if (!spaced && !connect(previous, candidate)) return false;
      }

      previous = candidate;
      level = sample;
    }

    return true;
  }

  /**
   * Compares the score interval of from with that of to, and disjoint intervals add no cut.
   * Overlapping intervals add a pair of cuts, one per flag value. The pair goes on to at lo when
   * from is a single point, or on from at nextLo when to is. Otherwise it goes on the crossing of
   * the two at a linked value, allowed only if straddlesZero holds. Because the tests are written
   * as !(a < b), a NaN end counts as overlapping.
   */
  private boolean connect(Vector from, Vector to) {

    double lo = context.lowerOf(from),
        hi = context.upperOf(from);

    double nextLo = context.lowerOf(to),
        nextHi = context.upperOf(to);

    if (!(hi < nextLo)) {

      if (readInt4() == 0) {
        while (true) {
          if (readInt7() == 0) break;
        }
      }

      if (!(nextHi < lo)) {

        if (lo == hi) {

          if (readInt5() == 0) {
            while (true) {
              if (readInt4() == 0) break;
            }
          }

          double cut = lo;
          Vector line = to;

          context.addCut(results, line, cut, true);
          context.addCut(results, line, cut, false);

        } else if (nextLo == nextHi) {

          double cut = nextLo;
          Vector line = from;

          context.addCut(results, line, cut, true);
          context.addCut(results, line, cut, false);

        } else {

          if (!context.straddlesZero(from, to)) return false;

          if (readInt6() == 0) {
            while (true) {
              if (readInt6() == 0) break;
            }
          }

          Vector line = Vector.crossing(from, to);
          double cut = readDouble10();

          context.addCut(results, line, cut, true);
          context.addCut(results, line, cut, false);
        }

        return true;
      }

      if (readInt4() != 0) return true;
    }

    while (true) {
      if (readInt7() == 0) break;
    }

    return true;
  }

  // Lazily linked constants, cached per slot together with any linkage failure.
  private static final class LinkageCell {

    /**
     * One slot per linked value: slot 1 holds the bootstrap handle and slots 0 and 2 to 14 the
     * constants, so the size must cover the highest slot the readers use.
     */
    static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(15);

    final Object value;
    final LinkageError error;

    LinkageCell(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static LinkageCell keep(int n, Object value, LinkageError error) {
      // Only the first cell stored for a slot survives; a racing caller's cell is dropped and it
      // reads back the winner, so all threads see one value or one error per slot.
      cells.compareAndSet(n, null, new LinkageCell(value, error));
      return cells.get(n);
    }

    Object get() {

      // A cached failure is rethrown on every access, so a slot that failed to link never retries.
      if (error != null) throw error;

      return value;
    }

    /**
     * Runs a bootstrap for a call site and rejects any result that is not a CallSite or whose
     * target type differs from the requested type in call[2]. Errors pass through unchanged; any
     * other throwable is wrapped in BootstrapMethodError.
     */
    static Object site(MethodHandle bootstrap, Object... call) {
      try {

        Object object = bootstrap.invokeWithArguments(call);

        if (!(object instanceof CallSite)) throw new ClassCastException();
        if (!((CallSite) object).getTarget().type().equals(call[2])) throw new WrongMethodTypeException();

        return object;

      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... call) {
      try {

        // The bootstrap must take at least two parameters, the first a Lookup, matching the
        // argument order the readers pass.
        if (bootstrap.type().parameterCount() < 2) throw new BootstrapMethodError();
        if (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
          throw new BootstrapMethodError();

        // invoke adapts the Object result to identity's type for the requested class, casting and
        // unboxing it, then boxes it again on return. For int.class a non-Integer result throws
        // ClassCastException and a null result throws NullPointerException, and either one is
        // wrapped below.
        return MethodHandles.identity((Class<?>) call[2])
            .invoke(bootstrap.invokeWithArguments(call));

      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    /**
     * Maps a reflective lookup failure to a linkage error. An existing LinkageError cause is
     * returned as is; otherwise the error is chosen by exception type, falling back to
     * IncompatibleClassChangeError. The original cause, or the exception itself when it has none,
     * is attached.
     */
    static LinkageError failure(ReflectiveOperationException thrown) {

      if (thrown.getCause() instanceof LinkageError) return (LinkageError) thrown.getCause();

      LinkageError result = new IncompatibleClassChangeError(thrown.getMessage());

      if (thrown instanceof IllegalAccessException)
        result = new IllegalAccessError(thrown.getMessage());
      if (thrown instanceof NoSuchMethodException)
        result = new NoSuchMethodError(thrown.getMessage());
      if (thrown instanceof NoSuchFieldException)
        result = new NoSuchFieldError(thrown.getMessage());

      result.initCause(thrown.getCause() == null ? thrown : thrown.getCause());

      return result;
    }

    /**
     * Rethrows any throwable without a checked-exception declaration, since T is inferred as an
     * unchecked type at the call and the cast is erased at run time. The RuntimeException return
     * type lets a caller write throw pass(t).
     */
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      throw (T) thrown;
    }
  }

  private static MethodType bootstrapType() {

    // Parameter order matches the arguments each reader passes: lookup, name, requested class,
    // then a long and an int.
    Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class};

    return MethodType.methodType(Object.class, parameters);
  }

  /**
   * The handle is looked up once and cached in slot 1. A reflective failure is converted with
   * failure, so later calls rethrow the same error instead of retrying.
   */
  private static MethodHandle bootstrapHandle() {

    LinkageCell result = LinkageCell.cells.get(1);

    if (result == null) {
      try {

        result = LinkageCell.keep(1,
            MethodHandles.lookup().findStatic(ConstantDecoder.class, "a", bootstrapType()),
            null);

      } catch (ReflectiveOperationException error) {
        result = LinkageCell.keep(1, null, LinkageCell.failure(error));
      } catch (LinkageError failure) {
        result = LinkageCell.keep(1, null, failure);
      }
    }

    return (MethodHandle) result.get();
  }

  /**
   * Each reader follows this pattern with its own slot, linking its constant through
   * bootstrapHandle on first use and caching the result or error. A bootstrap failure is also
   * caught as a LinkageError and stored in the reader's slot, so that reader keeps failing too.
   * The cast unboxes the cached value.
   */
  private static int readInt0() {

    LinkageCell result = LinkageCell.cells.get(0);

    if (result == null) {
      try {

        result = LinkageCell.keep(0,
            LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class,
                -716154330672155634L, 993960433),
            null);

      } catch (LinkageError error) {
        result = LinkageCell.keep(0, null, error);
      }
    }

    return (int) result.get();
  }

  private static int readInt1() {

    LinkageCell result = LinkageCell.cells.get(2);

    if (result == null) {
      try {

        result = LinkageCell.keep(2,
            LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(), "d", int.class,
                -6270742220553070769L, 1058258684),
            null);

      } catch (LinkageError error) {
        result = LinkageCell.keep(2, null, error);
      }
    }

    return (int) result.get();
  }

  private static int readInt2() {

    LinkageCell result = LinkageCell.cells.get(3);

    if (result == null) {
      try {

        result = LinkageCell.keep(3,
            LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class,
                2563965808658899489L, 296530128),
            null);

      } catch (LinkageError error) {
        result = LinkageCell.keep(3, null, error);
      }
    }

    return (int) result.get();
  }

  private static double readDouble3() {

    LinkageCell result = LinkageCell.cells.get(4);

    if (result == null) {
      try {

        result = LinkageCell.keep(4,
            LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(), "a", double.class,
                4367457035315408156L, 847879887),
            null);

      } catch (LinkageError error) {
        result = LinkageCell.keep(4, null, error);
      }
    }

    return (double) result.get();
  }

  private static int readInt4() {

    LinkageCell result = LinkageCell.cells.get(5);

    if (result == null) {
      try {

        result = LinkageCell.keep(5,
            LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class,
                -6442124834709695942L, -429094210),
            null);

      } catch (LinkageError error) {
        result = LinkageCell.keep(5, null, error);
      }
    }

    return (int) result.get();
  }

  private static int readInt5() {

    LinkageCell result = LinkageCell.cells.get(6);

    if (result == null) {
      try {

        result = LinkageCell.keep(6,
            LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(), "d", int.class,
                -8772021762797803827L, 1096117347),
            null);

      } catch (LinkageError error) {
        result = LinkageCell.keep(6, null, error);
      }
    }

    return (int) result.get();
  }

  private static int readInt6() {

    LinkageCell result = LinkageCell.cells.get(7);

    if (result == null) {
      try {

        result = LinkageCell.keep(7,
            LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class,
                5390480453369572050L, -1255701732),
            null);

      } catch (LinkageError error) {
        result = LinkageCell.keep(7, null, error);
      }
    }

    return (int) result.get();
  }

  private static int readInt7() {

    LinkageCell result = LinkageCell.cells.get(8);

    if (result == null) {
      try {

        result = LinkageCell.keep(8,
            LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class,
                -227842548010548169L, 232370398),
            null);

      } catch (LinkageError error) {
        result = LinkageCell.keep(8, null, error);
      }
    }

    return (int) result.get();
  }

  private static int readInt8() {

    LinkageCell result = LinkageCell.cells.get(9);

    if (result == null) {
      try {

        result = LinkageCell.keep(9,
            LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class,
                -5321846620904911960L, -1185011034),
            null);

      } catch (LinkageError error) {
        result = LinkageCell.keep(9, null, error);
      }
    }

    return (int) result.get();
  }

  private static double readDouble9() {

    LinkageCell result = LinkageCell.cells.get(10);

    if (result == null) {
      try {

        result = LinkageCell.keep(10,
            LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(), "c", double.class,
                264194866160523400L, 2052457346),
            null);

      } catch (LinkageError error) {
        result = LinkageCell.keep(10, null, error);
      }
    }

    return (double) result.get();
  }

  private static double readDouble10() {

    LinkageCell result = LinkageCell.cells.get(11);

    if (result == null) {
      try {

        result = LinkageCell.keep(11,
            LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(), "d", double.class,
                8874601938516104818L, 1167931133),
            null);

      } catch (LinkageError error) {
        result = LinkageCell.keep(11, null, error);
      }
    }

    return (double) result.get();
  }

  private static double readDouble11() {

    LinkageCell result = LinkageCell.cells.get(12);

    if (result == null) {
      try {

        result = LinkageCell.keep(12,
            LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(), "b", double.class,
                4515487220939515092L, -1384750386),
            null);

      } catch (LinkageError error) {
        result = LinkageCell.keep(12, null, error);
      }
    }

    return (double) result.get();
  }

  /**
   * Requested as float.class, so the cached value is a Float, which the cast below unboxes.
   */
  private static float readFloat12() {

    LinkageCell result = LinkageCell.cells.get(13);

    if (result == null) {
      try {

        result = LinkageCell.keep(13,
            LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(), "a", float.class,
                333704178644131748L, -701079691),
            null);

      } catch (LinkageError error) {
        result = LinkageCell.keep(13, null, error);
      }
    }

    return (float) result.get();
  }

  /**
   * Uses index 14, the last slot of cells, so adding a reader needs a larger array.
   */
  private static double readDouble13() {

    LinkageCell result = LinkageCell.cells.get(14);

    if (result == null) {
      try {

        result = LinkageCell.keep(14,
            LinkageCell.constant(bootstrapHandle(), MethodHandles.lookup(), "c", double.class,
                -1658553211612980320L, -1599576918),
            null);

      } catch (LinkageError error) {
        result = LinkageCell.keep(14, null, error);
      }
    }

    return (double) result.get();
  }
}

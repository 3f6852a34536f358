/*
 * Computes a tagged result per level for a range segment and a float target. Each level uses one
 * key set: the gaps around the given domain, or the domain itself. For each it tries a root search
 * within clamped bounds, then an interval search, then probe points near the target. If all fail,
 * it reports the first key of a precomputed candidate set or a no-result marker. Candidate sets
 * hold float keys: every float in a window around a large target, or sample grids stepped by one
 * ulp around a small one. Every threshold, limit and array size comes from accessors that resolve
 * their value once through a bootstrap method handle and cache it, or its LinkageError, in a
 * shared atomic cell table.
 */
package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

final class RangeSolver2 {

  /**
   * These static fields are filled during class initialization by calling the accessors below, so
   * a LinkageError from resolving any of them propagates out of initialization and leaves the
   * class unusable.
   */
  static final float ABS_MIN = floatConst0();

  private static final float DEFAULT_SCALE = floatConst1();

  private static final int LEVEL_COUNT = intConst2();
  private static final int INDEX_BASE = intConst3();

  private static final float ROUND_STEP = floatConst4();
  private static final float NEAR_LIMIT = floatConst5();

  private RangeSolver2() {}

  /**
   * Returns one TaggedWeight per level. The level loop indexes both the candidate key sets and the
   * results array, so its resolved bound must not exceed either array's length. The counter is
   * handed to every search and set operation, so all of them report into the same StepCounter.
   */
  static TaggedWeight[] solveLevels(
      RangeSegment action, float target, IndexRangeSet domain, StepCounter counter) {
    // The length comes from a resolved constant, and any slot the level loop does not reach stays
    // null.
    TaggedWeight[] results = new TaggedWeight[intConst6()];
    // A NaN target skips the magnitude check and always goes on to the searches.
    if (!Float.isNaN(target)) {
      if (intConst7() == 0) {
        while (true) {
          if (intConst7() == 0) {
            break;
          }
        }
      }
      // The negated test also catches magnitudes the comparison cannot order. A numeric target
      // beyond the resolved limit returns at once, with slots 0 and 1 holding the same
      // TaggedWeight instance.
      if (!(Math.abs(target) <= floatConst5())) {
        if (intConst8() == 0) {
          while (true) {
            if (intConst8() == 0) {
              break;
            }
          }
        }
        results[0] = results[1] = new TaggedWeight(Tag2.NONE, floatConst9());
        return results;
      }
    }
    // Slot 0 receives the keys lying outside the domain and slot 1 the domain itself, so level 0
    // searches the complement and level 1 searches the original keys.
    IndexRangeSet[] candidates = new IndexRangeSet[intConst10()];
    StepCounter counter2 = counter;
    IndexRangeSet domainSignal = domain;
    IndexSink builder = new IndexSink();
    // Starting at key 0 makes the first gap run from 0 up to the start of the first range.
    int prev = 0;
    // Collects the gaps between the domain's ranges.
    for (int k = 0; k < domainSignal.rangeCount(); k++) {
      builder.addRange(prev, domainSignal.startAt(k));
      prev = domainSignal.endAt(k);
    }
    // This closes the last gap, from the end of the final range up to a resolved upper key, and
    // builds the set with the shared counter.
    candidates[0] = builder.addRange(prev, intConst11()).build(counter2);
    candidates[1] = domain;
    IndexRangeSet[] sets = candidates;
    // Both bounds are clamped into a resolved window. If clamping leaves the lower end above the
    // upper one, the root search is skipped on every level.
    float maxBound = Math.max(action.lowerBound(), floatConst12());
    float minBound = Math.min(action.upperBound(), floatConst13());
    // The root search and the interval search are built once and reused for every level; both draw
    // on the segment and the shared counter.
    RootSearch evaluator = new RootSearch(action.domain(), action.operation(), target, counter);
    IntervalSearch2 searcher = new IntervalSearch2(evaluator, action, counter);
    // The candidate set depends only on the segment and the target, so it is computed once and
    // intersected with each level's key set inside the loop.
    IndexRangeSet fallbackDomain = candidateSet(action, target);
    for (int level = 0; level < intConst14(); level++) {
      IndexRangeSet set = sets[level];
      // When the clamped bounds are inverted, root takes a resolved constant instead, and the
      // later searches run only if that value is NaN.
      float root =
          maxBound <= minBound ? evaluator.findRoot(set, maxBound, minBound) : floatConst9();
      // The interval search needs a numeric target, so a NaN target goes straight to the fallback
      // probes.
      if (Float.isNaN(root) && !Float.isNaN(target)) {
        root = searcher.search(set);
      }
      if (Float.isNaN(root)) {
        root = searchFallback(action, target, set);
      }
      // This intersection is computed even when a root was found, so its work is counted in the
      // counter on every level.
      IndexRangeSet remaining = fallbackDomain.intersect(set, counter);
      // Results are chosen in order. A found root is tagged EXACT. Otherwise an empty intersection
      // gives NONE with a resolved weight, and a non-empty one gives BOUND with the float decoded
      // from its smallest key.
      if (!Float.isNaN(root)) {
        results[level] = new TaggedWeight(Tag2.EXACT, root);
      } else if (remaining.isEmpty()) {
        results[level] = new TaggedWeight(Tag2.NONE, floatConst15());
      } else {
        results[level] = new TaggedWeight(Tag2.BOUND, FloatKeys.fromKey(remaining.first()));
      }
    }
    return results;
  }

  /**
   * Probes points formed from the target and signed offsets, and returns the first one whose key
   * lies in the given set. Probing happens only when the action domain's first key is non-negative
   * and below a resolved limit, and the target's magnitude is below another. Every other path ends
   * in the resolved constant returned at the end.
   */
  private static float searchFallback(RangeSegment action, float target, IndexRangeSet domain) {
    IndexRangeSet actionDomain = action.domain();
    int inside;
    l1:
    {
      l2:
      {
        // inside becomes 1 only when the action domain's first key lies from 0 up to, but not
        // including, the resolved limit; otherwise it is 0.
        if (actionDomain.first() >= 0) {
          if (intConst16() == 0) {
            while (true) {
              if (intConst7() == 0) {
                break;
              }
            }
          }
          if (actionDomain.first() < intConst17()) {
            if (intConst8() == 0) {
              while (true) {
                if (intConst16() == 0) {
                  break;
                }
              }
            }
            inside = 1;
            break l2;
          }
        }
        inside = 0;
        if (intConst18() != 0) {
          break l1;
        }
      }
      while (true) {
        if (intConst8() == 0) {
          break;
        }
      }
    }
    if (inside != 0) {
      if (intConst16() == 0) {
        while (true) {
          if (intConst16() == 0) {
            break;
          }
        }
      }
      // Only small targets are probed; for larger ones the method falls through to the resolved
      // constant.
      if (Math.abs(target) < floatConst19()) {
        // k starts at 1 and drops by 2 while it stays at or above a resolved lower limit. With a
        // limit of -1, for example, it takes 1 and then -1, probing the positive side before the
        // negative one.
        for (int k = 1; k >= intConst20(); k -= 2) {
          // Positive k checks the upper bound and negative k the lower bound. A NaN bound fails
          // both comparisons and skips this first probe.
          if (k > 0
              ? action.upperBound() >= floatConst21()
              : action.lowerBound() <= floatConst22()) {
            // The first probe combines the target with k times a resolved offset through
            // FloatSpan.averageFloat, and is accepted only if its key is in the searched set.
            float candidate = FloatSpan.averageFloat(target, k * floatConst23());
            if (domain.contains(FloatKeys.toKey(candidate))) {
              return candidate;
            }
          }
          // The second probe runs whether or not the bound check above passed, but only if the
          // segment accepts the signed offset itself.
          float probe = k * floatConst24();
          if (action.accepts(probe)) {
            float candidate = FloatSpan.averageFloat(target, probe);
            if (domain.contains(FloatKeys.toKey(candidate))) {
              return candidate;
            }
          }
        }
        return floatConst9();
      }
      if (intConst18() != 0) {
        return floatConst9();
      }
    }
    while (true) {
      if (intConst8() == 0) {
        break;
      }
    }
    return floatConst9();
  }

  /**
   * Builds points from a scale of a resolved base times two to the exponent. The points step
   * upward by one ulp of that scale and are signed by mult, and each is combined with origin
   * through FloatSpan.averageFloat.
   */
  static float[] sampleGrid(float origin, int mult, int exponent) {
    // The scalb happens in double before narrowing to float, so the ulp below is the float spacing
    // at the narrowed scale. For a scale of 1.0f, for example, the ulp is 2 to the minus 23.
    float scale = (float) Math.scalb(doubleConst25(), exponent);
    float ulp = Math.ulp(scale);
    float product = mult * floatConst26() * scale;
    // Subtracting mult times the resolved offset from product and then taking that from product
    // gives the offset after float rounding at product's magnitude. Dividing by the ulp and
    // rounding counts how many grid steps it spans.
    int rounding = Math.round(Math.abs(product - (product - mult * floatConst27())) / ulp);
    // The count is the number of ulp-sized steps needed to cover a resolved span, rounded up so
    // the span is fully covered.
    int count = (int) Math.ceil(doubleConst28() / ulp);
    // The array length and the loop bound scale rounding by different resolved multipliers, so the
    // loop's multiplier must not exceed the array's or the writes run past the end.
    float[] grid = new float[count + intConst14() * rounding];
    for (int idx = 0; idx < count + intConst10() * rounding; idx++) {
      // Point idx is offset by mult times (scale plus idx ulps). With scale 1.0f and mult 1, for
      // example, point 2 uses 1 plus 2 times 2 to the minus 23.
      grid[idx] = FloatSpan.averageFloat(origin, mult * (scale + idx * ulp));
    }
    return grid;
  }

  /**
   * Picks the float keys whose first one solveLevels reports as a bound. A NaN target yields all
   * or none of the action domain, a large target yields every float in a window around it, and a
   * small target yields sample grids on each permitted side.
   */
  private static IndexRangeSet candidateSet(RangeSegment action, float target) {
    // For a NaN target, the result is EMPTY when the upper bound is not above one resolved
    // threshold and the lower bound is not below another. In every other case it is the whole
    // action domain.
    if (Float.isNaN(target)) {
      if (intConst8() == 0) {
        while (true) {
          if (intConst7() == 0) {
            break;
          }
        }
      }
      IndexRangeSet chosen;
      l2:
      {
        l3:
        {
          // The negated comparisons are also true when a bound is NaN, so a NaN upper bound is
          // treated like one at or below the threshold.
          if (!(action.upperBound() > floatConst29())) {
            if (!(action.lowerBound() < floatConst30())) {
              chosen = IndexRangeSet.EMPTY;
              if (intConst16() != 0) {
                return chosen;
              }
              break l2;
            }
            if (intConst7() != 0) {
              break l3;
            }
          }
          while (true) {
            if (intConst8() == 0) {
              break;
            }
          }
        }
        chosen = action.domain();
      }
      while (true) {
        if (intConst7() == 0) {
          break;
        }
      }
      return chosen;
    }
    // When the upper bound is below one resolved threshold and the lower bound is above another,
    // neither side can reach the target and the set is EMPTY. A NaN bound counts as failing its
    // test here.
    if (!(action.upperBound() >= floatConst31())
        && !(action.lowerBound() <= floatConst32())) {
      return IndexRangeSet.EMPTY;
    }
    // Targets whose magnitude is not below the split get a contiguous window of every float
    // between the two margins around the target.
    if (!(Math.abs(target) < floatConst33())) {
      float center = target;
      // The ulp is taken at the target's magnitude plus a resolved double, and it widens the
      // window by one float step on each side beyond the resolved margins.
      float ulp = Math.ulp((float) (Math.abs(center) + doubleConst34()));
      float low = center - floatConst35() - ulp;
      float high = center + floatConst36() + ulp;
      IndexSink builder = new IndexSink();
      // Starting one step below low means the first key added is low itself, and the last key
      // added is the first float not below high. If low equals high, for example, exactly one key
      // is added.
      float nextDown = Math.nextDown(low);
      while (nextDown < high) {
        nextDown = Math.nextUp(nextDown);
        builder.add(FloatKeys.toKey(nextDown));
      }
      return builder.build();
    }
    // Small targets get sample grids only when the action domain's first key is non-negative and
    // below a resolved limit; otherwise the builder stays empty.
    IndexSink builder = new IndexSink();
    IndexRangeSet current = action.domain();
    int inside;
    if (current.first() >= 0) {
      if (intConst18() == 0) {
        while (true) {
          if (intConst8() == 0) {
            break;
          }
        }
      }
      if (current.first() < intConst37()) {
        if (intConst7() == 0) {
          while (true) {
            if (intConst7() == 0) {
              break;
            }
          }
        }
        inside = 1;
      } else {
        inside = 0;
      }
    } else {
      inside = 0;
    }
    if (inside != 0) {
      if (intConst8() == 0) {
        while (true) {
          if (intConst16() == 0) {
            break;
          }
        }
      }
      // level runs 1, -1, -3 and so on while it stays at or above a resolved limit. It is passed
      // to sampleGrid as mult, so it picks both the side and the stride of each grid.
      for (int level = 1; level >= intConst38(); level -= 2) {
        // Unlike the probe test in searchFallback, these negated comparisons let a NaN bound pass,
        // so a NaN bound still gets its side sampled.
        if (level > 0
            ? !(action.upperBound() < floatConst39())
            : !(action.lowerBound() > floatConst40())) {
          // Both exponent limits are inclusive, so each permitted side gets one grid per exponent
          // from the first to the last.
          for (int exp = intConst41(); exp <= intConst42(); exp++) {
            float[] samples = sampleGrid(target, level, exp);
            for (float sample : samples) {
              builder.add(FloatKeys.toKey(sample));
            }
          }
        }
      }
    }
    // This build takes no counter, so work done here is not recorded in the StepCounter used by
    // solveLevels.
    return builder.build();
  }

  // Lazily resolved constants, one cell per constant or handle.
  private static final class ConstantLinker {

    /**
     * Cell 0 holds the first float constant and cell 1 the bootstrap handle. Every other accessor
     * numbered N uses cell N plus one, so the 44 cells run up to 43 with none shared.
     */
    static final AtomicReferenceArray<ConstantLinker> cells = new AtomicReferenceArray<>(44);

    /**
     * Each stored entry holds either a resolved value with a null error or a null value with the
     * LinkageError that resolution threw.
     */
    final Object value;
    final LinkageError error;

    ConstantLinker(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * Only the first entry stored in a cell is kept. A thread that loses the race gets the
     * winner's entry back, so every caller sees the same value or the same error.
     */
    static ConstantLinker keep(int cell, Object value, LinkageError error) {
      cells.compareAndSet(cell, null, new ConstantLinker(value, error));
      return cells.get(cell);
    }

    /**
     * A cached error is rethrown on every call, so a failed resolution is never retried.
     */
    Object get() {
      if (error != null) throw error;
      return value;
    }

    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        Object made = bootstrap.invokeWithArguments(arguments);
        if (!(made instanceof CallSite)) throw new ClassCastException();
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
     * Invokes the bootstrap handle with the lookup, name, class and two numbers, in that order,
     * and returns the result converted to the class at index 2.
     */
    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        // The handle must take at least two parameters and start with a Lookup. Anything else
        // fails before the bootstrap is invoked.
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        // The identity handle of the requested class converts the bootstrap result to that class
        // and boxes it back. A result that cannot convert raises an exception that the catch below
        // wraps.
        return MethodHandles.identity((Class<?>) arguments[2])
            .invoke(bootstrap.invokeWithArguments(arguments));
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    /**
     * Turns a reflective failure into the matching LinkageError. If the cause already is one, it
     * is returned as is. Otherwise access, missing method and missing field failures get their own
     * error types, and any other failure becomes IncompatibleClassChangeError.
     */
    static LinkageError failure(ReflectiveOperationException thrown) {
      if (thrown.getCause() instanceof LinkageError) return (LinkageError) thrown.getCause();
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
      // The new error's cause is the original cause when there is one, and otherwise the
      // reflective exception itself.
      error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
      return error;
    }

    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      throw (T) thrown;
    }
  }

  /**
   * Reads cell 0 and resolves it on first use. Racing threads may each call the bootstrap, but
   * keep makes them all return the first stored entry. This value feeds the first static field.
   */
  private static float floatConst0() {
    ConstantLinker linked = ConstantLinker.cells.get(0);
    if (linked == null) {
      try {
        linked =
            ConstantLinker.keep(
                0,
                ConstantLinker.constant(
                    decoderHandle(),
                    MethodHandles.lookup(),
                    "b",
                    float.class,
                    -7524329270583838631L,
                    1651644358),
                null);
      } catch (LinkageError error) {
        // The catch covers errors wrapped by constant and errors rethrown by decoderHandle, so a
        // failed handle lookup is cached here as well.
        linked = ConstantLinker.keep(0, null, error);
      }
    }
    // The cast unboxes the stored value; a cached error is thrown from get before the cast is
    // reached.
    return (float) linked.get();
  }

  /**
   * Looks up the static bootstrap method once and caches the handle in cell 1, shared by every
   * accessor.
   */
  private static MethodHandle decoderHandle() {
    ConstantLinker linked = ConstantLinker.cells.get(1);
    if (linked == null) {
      try {
        linked =
            ConstantLinker.keep(
                1, MethodHandles.lookup().findStatic(Bootstraps.class, "a", decoderType()), null);
      } catch (ReflectiveOperationException error) {
        // Reflective lookup failures are turned into LinkageErrors first, so the cell only ever
        // stores LinkageErrors.
        linked = ConstantLinker.keep(1, null, ConstantLinker.failure(error));
      } catch (LinkageError error) {
        linked = ConstantLinker.keep(1, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  /**
   * The parameter order must match the argument order in every accessor: lookup, name, class,
   * long, int. constant reads the class from index 2.
   */
  private static MethodType decoderType() {
    Class<?>[] parameters = {
      MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class
    };
    return MethodType.methodType(Object.class, parameters);
  }

  /**
   * Resolves cell 2, the float behind the second static field.
   */
  private static float floatConst1() {
    ConstantLinker linked = ConstantLinker.cells.get(2);
    if (linked == null) {
      try {
        linked =
            ConstantLinker.keep(
                2,
                ConstantLinker.constant(
                    decoderHandle(),
                    MethodHandles.lookup(),
                    "c",
                    float.class,
                    8739433191550123959L,
                    -1505587621),
                null);
      } catch (LinkageError error) {
        linked = ConstantLinker.keep(2, null, error);
      }
    }
    return (float) linked.get();
  }

  /**
   * Resolves cell 3, the int behind the third static field.
   */
  private static int intConst2() {
    ConstantLinker linked = ConstantLinker.cells.get(3);
    if (linked == null) {
      try {
        linked =
            ConstantLinker.keep(
                3,
                ConstantLinker.constant(
                    decoderHandle(),
                    MethodHandles.lookup(),
                    "d",
                    int.class,
                    8353240243392354714L,
                    888625312),
                null);
      } catch (LinkageError error) {
        linked = ConstantLinker.keep(3, null, error);
      }
    }
    return (int) linked.get();
  }

  /**
   * Resolves cell 4, the int behind the fourth static field.
   */
  private static int intConst3() {
    ConstantLinker linked = ConstantLinker.cells.get(4);
    if (linked == null) {
      try {
        linked =
            ConstantLinker.keep(
                4,
                ConstantLinker.constant(
                    decoderHandle(),
                    MethodHandles.lookup(),
                    "a",
                    int.class,
                    2826166574334866987L,
                    1597798349),
                null);
      } catch (LinkageError error) {
        linked = ConstantLinker.keep(4, null, error);
      }
    }
    return (int) linked.get();
  }

  /**
   * Resolves cell 5, the float behind the fifth static field.
   */
  private static float floatConst4() {
    ConstantLinker linked = ConstantLinker.cells.get(5);
    if (linked == null) {
      try {
        linked =
            ConstantLinker.keep(
                5,
                ConstantLinker.constant(
                    decoderHandle(),
                    MethodHandles.lookup(),
                    "b",
                    float.class,
                    -5588276483370732860L,
                    -1772681592),
                null);
      } catch (LinkageError error) {
        linked = ConstantLinker.keep(5, null, error);
      }
    }
    return (float) linked.get();
  }

  /**
   * Resolves cell 6. This float is the magnitude limit for the early return in solveLevels and
   * also fills a static field.
   */
  private static float floatConst5() {
    ConstantLinker linked = ConstantLinker.cells.get(6);
    if (linked == null) {
      try {
        linked =
            ConstantLinker.keep(
                6,
                ConstantLinker.constant(
                    decoderHandle(),
                    MethodHandles.lookup(),
                    "c",
                    float.class,
                    -7897454791713894258L,
                    -2095881400),
                null);
      } catch (LinkageError error) {
        linked = ConstantLinker.keep(6, null, error);
      }
    }
    return (float) linked.get();
  }

  /**
   * Resolves cell 7, the length of the results array in solveLevels.
   */
  private static int intConst6() {
    ConstantLinker linked = ConstantLinker.cells.get(7);
    if (linked == null) {
      try {
        linked =
            ConstantLinker.keep(
                7,
                ConstantLinker.constant(
                    decoderHandle(),
                    MethodHandles.lookup(),
                    "a",
                    int.class,
                    -3804512716318524650L,
                    959720885),
                null);
      } catch (LinkageError error) {
        linked = ConstantLinker.keep(7, null, error);
      }
    }
    return (int) linked.get();
  }

  /**
   * Resolves cell 8. It is read as a loop condition in all three solver methods, and in
   * candidateSet it decides whether the lower-bound case leaves block l3 directly.
   */
  private static int intConst7() {
    ConstantLinker linked = ConstantLinker.cells.get(8);
    if (linked == null) {
      try {
        linked =
            ConstantLinker.keep(
                8,
                ConstantLinker.constant(
                    decoderHandle(),
                    MethodHandles.lookup(),
                    "b",
                    int.class,
                    6301698331276395503L,
                    1596701849),
                null);
      } catch (LinkageError error) {
        linked = ConstantLinker.keep(8, null, error);
      }
    }
    return (int) linked.get();
  }

  /**
   * Resolves cell 9. It is read as a loop condition in all three solver methods.
   */
  private static int intConst8() {
    ConstantLinker linked = ConstantLinker.cells.get(9);
    if (linked == null) {
      try {
        linked =
            ConstantLinker.keep(
                9,
                ConstantLinker.constant(
                    decoderHandle(),
                    MethodHandles.lookup(),
                    "d",
                    int.class,
                    -2847628497406410176L,
                    -1715316627),
                null);
      } catch (LinkageError error) {
        linked = ConstantLinker.keep(9, null, error);
      }
    }
    return (int) linked.get();
  }

  /**
   * Resolves cell 10. It supplies the root when the clamped bounds are inverted, the weight for
   * the early return, and the value searchFallback returns when no probe succeeds.
   */
  private static float floatConst9() {
    ConstantLinker linked = ConstantLinker.cells.get(10);
    if (linked == null) {
      try {
        linked =
            ConstantLinker.keep(
                10,
                ConstantLinker.constant(
                    decoderHandle(),
                    MethodHandles.lookup(),
                    "a",
                    float.class,
                    -57613101661378918L,
                    -1293189919),
                null);
      } catch (LinkageError error) {
        linked = ConstantLinker.keep(10, null, error);
      }
    }
    return (float) linked.get();
  }

  /**
   * Resolves cell 11. It is the length of the candidates array and the rounding multiplier for the
   * sampleGrid loop bound.
   */
  private static int intConst10() {
    ConstantLinker linked = ConstantLinker.cells.get(11);
    if (linked == null) {
      try {
        linked =
            ConstantLinker.keep(
                11,
                ConstantLinker.constant(
                    decoderHandle(),
                    MethodHandles.lookup(),
                    "c",
                    int.class,
                    -7372183377495304840L,
                    -967409913),
                null);
      } catch (LinkageError error) {
        linked = ConstantLinker.keep(11, null, error);
      }
    }
    return (int) linked.get();
  }

  /**
   * Resolves cell 12, the upper key that ends the last gap in the complement set.
   */
  private static int intConst11() {
    ConstantLinker linked = ConstantLinker.cells.get(12);
    if (linked == null) {
      try {
        linked =
            ConstantLinker.keep(
                12,
                ConstantLinker.constant(
                    decoderHandle(),
                    MethodHandles.lookup(),
                    "b",
                    int.class,
                    3317471370468958905L,
                    94970588),
                null);
      } catch (LinkageError error) {
        linked = ConstantLinker.keep(12, null, error);
      }
    }
    return (int) linked.get();
  }

  /**
   * Resolves cell 13, the floor applied to the segment's lower bound.
   */
  private static float floatConst12() {
    ConstantLinker linked = ConstantLinker.cells.get(13);
    if (linked == null) {
      try {
        linked =
            ConstantLinker.keep(
                13,
                ConstantLinker.constant(
                    decoderHandle(),
                    MethodHandles.lookup(),
                    "d",
                    float.class,
                    1241444431578896079L,
                    -1399113353),
                null);
      } catch (LinkageError error) {
        linked = ConstantLinker.keep(13, null, error);
      }
    }
    return (float) linked.get();
  }

  /**
   * Resolves cell 14, the cap applied to the segment's upper bound.
   */
  private static float floatConst13() {
    ConstantLinker linked = ConstantLinker.cells.get(14);
    if (linked == null) {
      try {
        linked =
            ConstantLinker.keep(
                14,
                ConstantLinker.constant(
                    decoderHandle(),
                    MethodHandles.lookup(),
                    "a",
                    float.class,
                    -7015387684810845371L,
                    -35146062),
                null);
      } catch (LinkageError error) {
        linked = ConstantLinker.keep(14, null, error);
      }
    }
    return (float) linked.get();
  }

  /**
   * Resolves cell 15. It is the level loop bound and the rounding multiplier for the sampleGrid
   * array length.
   */
  private static int intConst14() {
    ConstantLinker linked = ConstantLinker.cells.get(15);
    if (linked == null) {
      try {
        linked =
            ConstantLinker.keep(
                15,
                ConstantLinker.constant(
                    decoderHandle(),
                    MethodHandles.lookup(),
                    "b",
                    int.class,
                    -8238745341694513693L,
                    1542266493),
                null);
      } catch (LinkageError error) {
        linked = ConstantLinker.keep(15, null, error);
      }
    }
    return (int) linked.get();
  }

  /**
   * Resolves cell 16, the weight for a NONE result when the intersection is empty.
   */
  private static float floatConst15() {
    ConstantLinker linked = ConstantLinker.cells.get(16);
    if (linked == null) {
      try {
        linked =
            ConstantLinker.keep(
                16,
                ConstantLinker.constant(
                    decoderHandle(),
                    MethodHandles.lookup(),
                    "c",
                    float.class,
                    -6048357568180955366L,
                    -798431823),
                null);
      } catch (LinkageError error) {
        linked = ConstantLinker.keep(16, null, error);
      }
    }
    return (float) linked.get();
  }

  /**
   * Resolves cell 17. It is read as a loop condition in two solver methods and decides whether
   * candidateSet returns EMPTY directly or through block l2.
   */
  private static int intConst16() {
    ConstantLinker linked = ConstantLinker.cells.get(17);
    if (linked == null) {
      try {
        linked =
            ConstantLinker.keep(
                17,
                ConstantLinker.constant(
                    decoderHandle(),
                    MethodHandles.lookup(),
                    "c",
                    int.class,
                    -3052514900622719347L,
                    1919995013),
                null);
      } catch (LinkageError error) {
        linked = ConstantLinker.keep(17, null, error);
      }
    }
    return (int) linked.get();
  }

  /**
   * Resolves cell 18, the exclusive upper limit for the action domain's first key in
   * searchFallback.
   */
  private static int intConst17() {
    ConstantLinker linked = ConstantLinker.cells.get(18);
    if (linked == null) {
      try {
        linked =
            ConstantLinker.keep(
                18,
                ConstantLinker.constant(
                    decoderHandle(),
                    MethodHandles.lookup(),
                    "c",
                    int.class,
                    -4737706337855622080L,
                    675181209),
                null);
      } catch (LinkageError error) {
        linked = ConstantLinker.keep(18, null, error);
      }
    }
    return (int) linked.get();
  }

  /**
   * Resolves cell 19. It steers which labeled block searchFallback and candidateSet leave and
   * whether searchFallback returns early.
   */
  private static int intConst18() {
    ConstantLinker linked = ConstantLinker.cells.get(19);
    if (linked == null) {
      try {
        linked =
            ConstantLinker.keep(
                19,
                ConstantLinker.constant(
                    decoderHandle(),
                    MethodHandles.lookup(),
                    "a",
                    int.class,
                    -6156532221250136472L,
                    -926856433),
                null);
      } catch (LinkageError error) {
        linked = ConstantLinker.keep(19, null, error);
      }
    }
    return (int) linked.get();
  }

  /**
   * Resolves cell 20, the exclusive magnitude limit below which searchFallback probes.
   */
  private static float floatConst19() {
    ConstantLinker linked = ConstantLinker.cells.get(20);
    if (linked == null) {
      try {
        linked =
            ConstantLinker.keep(
                20,
                ConstantLinker.constant(
                    decoderHandle(),
                    MethodHandles.lookup(),
                    "d",
                    float.class,
                    7511643988488545962L,
                    -761892168),
                null);
      } catch (LinkageError error) {
        linked = ConstantLinker.keep(20, null, error);
      }
    }
    return (float) linked.get();
  }

  /**
   * Resolves cell 21, the lowest value of k in searchFallback.
   */
  private static int intConst20() {
    ConstantLinker linked = ConstantLinker.cells.get(21);
    if (linked == null) {
      try {
        linked =
            ConstantLinker.keep(
                21,
                ConstantLinker.constant(
                    decoderHandle(),
                    MethodHandles.lookup(),
                    "b",
                    int.class,
                    -4408609515954530958L,
                    2061345051),
                null);
      } catch (LinkageError error) {
        linked = ConstantLinker.keep(21, null, error);
      }
    }
    return (int) linked.get();
  }

  /**
   * Resolves cell 22, the upper-bound threshold for probing on the positive side.
   */
  private static float floatConst21() {
    ConstantLinker linked = ConstantLinker.cells.get(22);
    if (linked == null) {
      try {
        linked =
            ConstantLinker.keep(
                22,
                ConstantLinker.constant(
                    decoderHandle(),
                    MethodHandles.lookup(),
                    "a",
                    float.class,
                    -411987683182073435L,
                    883191842),
                null);
      } catch (LinkageError error) {
        linked = ConstantLinker.keep(22, null, error);
      }
    }
    return (float) linked.get();
  }

  /**
   * Resolves cell 23, the lower-bound threshold for probing on the negative side.
   */
  private static float floatConst22() {
    ConstantLinker linked = ConstantLinker.cells.get(23);
    if (linked == null) {
      try {
        linked =
            ConstantLinker.keep(
                23,
                ConstantLinker.constant(
                    decoderHandle(),
                    MethodHandles.lookup(),
                    "d",
                    float.class,
                    360636927028855699L,
                    431155785),
                null);
      } catch (LinkageError error) {
        linked = ConstantLinker.keep(23, null, error);
      }
    }
    return (float) linked.get();
  }

  /**
   * Resolves cell 24, the offset scale for the first probe.
   */
  private static float floatConst23() {
    ConstantLinker linked = ConstantLinker.cells.get(24);
    if (linked == null) {
      try {
        linked =
            ConstantLinker.keep(
                24,
                ConstantLinker.constant(
                    decoderHandle(),
                    MethodHandles.lookup(),
                    "b",
                    float.class,
                    433589644522920921L,
                    -2030919579),
                null);
      } catch (LinkageError error) {
        linked = ConstantLinker.keep(24, null, error);
      }
    }
    return (float) linked.get();
  }

  /**
   * Resolves cell 25, the offset scale for the second probe, which the segment must accept.
   */
  private static float floatConst24() {
    ConstantLinker linked = ConstantLinker.cells.get(25);
    if (linked == null) {
      try {
        linked =
            ConstantLinker.keep(
                25,
                ConstantLinker.constant(
                    decoderHandle(),
                    MethodHandles.lookup(),
                    "b",
                    float.class,
                    -2604304121914872700L,
                    -2131319037),
                null);
      } catch (LinkageError error) {
        linked = ConstantLinker.keep(25, null, error);
      }
    }
    return (float) linked.get();
  }

  /**
   * Resolves cell 26, the double that sampleGrid scales by two to the exponent.
   */
  private static double doubleConst25() {
    ConstantLinker linked = ConstantLinker.cells.get(26);
    if (linked == null) {
      try {
        linked =
            ConstantLinker.keep(
                26,
                ConstantLinker.constant(
                    decoderHandle(),
                    MethodHandles.lookup(),
                    "b",
                    double.class,
                    4332855553591339124L,
                    1939989491),
                null);
      } catch (LinkageError error) {
        linked = ConstantLinker.keep(26, null, error);
      }
    }
    return (double) linked.get();
  }

  /**
   * Resolves cell 27, the factor that sets product's magnitude in sampleGrid.
   */
  private static float floatConst26() {
    ConstantLinker linked = ConstantLinker.cells.get(27);
    if (linked == null) {
      try {
        linked =
            ConstantLinker.keep(
                27,
                ConstantLinker.constant(
                    decoderHandle(),
                    MethodHandles.lookup(),
                    "c",
                    float.class,
                    343798410248597421L,
                    897059537),
                null);
      } catch (LinkageError error) {
        linked = ConstantLinker.keep(27, null, error);
      }
    }
    return (float) linked.get();
  }

  /**
   * Resolves cell 28, the offset whose rounded width sets sampleGrid's extra points.
   */
  private static float floatConst27() {
    ConstantLinker linked = ConstantLinker.cells.get(28);
    if (linked == null) {
      try {
        linked =
            ConstantLinker.keep(
                28,
                ConstantLinker.constant(
                    decoderHandle(),
                    MethodHandles.lookup(),
                    "d",
                    float.class,
                    1303449738228702329L,
                    -391922889),
                null);
      } catch (LinkageError error) {
        linked = ConstantLinker.keep(28, null, error);
      }
    }
    return (float) linked.get();
  }

  /**
   * Resolves cell 29, the span that sampleGrid divides by the ulp to get its base count.
   */
  private static double doubleConst28() {
    ConstantLinker linked = ConstantLinker.cells.get(29);
    if (linked == null) {
      try {
        linked =
            ConstantLinker.keep(
                29,
                ConstantLinker.constant(
                    decoderHandle(),
                    MethodHandles.lookup(),
                    "a",
                    double.class,
                    6129754931637037739L,
                    1021351350),
                null);
      } catch (LinkageError error) {
        linked = ConstantLinker.keep(29, null, error);
      }
    }
    return (double) linked.get();
  }

  /**
   * Resolves cell 30, the upper-bound threshold for a NaN target.
   */
  private static float floatConst29() {
    ConstantLinker linked = ConstantLinker.cells.get(30);
    if (linked == null) {
      try {
        linked =
            ConstantLinker.keep(
                30,
                ConstantLinker.constant(
                    decoderHandle(),
                    MethodHandles.lookup(),
                    "c",
                    float.class,
                    2701986483596484761L,
                    -896411856),
                null);
      } catch (LinkageError error) {
        linked = ConstantLinker.keep(30, null, error);
      }
    }
    return (float) linked.get();
  }

  /**
   * Resolves cell 31, the lower-bound threshold for a NaN target.
   */
  private static float floatConst30() {
    ConstantLinker linked = ConstantLinker.cells.get(31);
    if (linked == null) {
      try {
        linked =
            ConstantLinker.keep(
                31,
                ConstantLinker.constant(
                    decoderHandle(),
                    MethodHandles.lookup(),
                    "a",
                    float.class,
                    294893731051146626L,
                    1544573541),
                null);
      } catch (LinkageError error) {
        linked = ConstantLinker.keep(31, null, error);
      }
    }
    return (float) linked.get();
  }

  /**
   * Resolves cell 32, the upper-bound threshold below which a numeric target gets EMPTY.
   */
  private static float floatConst31() {
    ConstantLinker linked = ConstantLinker.cells.get(32);
    if (linked == null) {
      try {
        linked =
            ConstantLinker.keep(
                32,
                ConstantLinker.constant(
                    decoderHandle(),
                    MethodHandles.lookup(),
                    "d",
                    float.class,
                    -3107577808359826089L,
                    -2140056402),
                null);
      } catch (LinkageError error) {
        linked = ConstantLinker.keep(32, null, error);
      }
    }
    return (float) linked.get();
  }

  /**
   * Resolves cell 33, the lower-bound threshold for that EMPTY test.
   */
  private static float floatConst32() {
    ConstantLinker linked = ConstantLinker.cells.get(33);
    if (linked == null) {
      try {
        linked =
            ConstantLinker.keep(
                33,
                ConstantLinker.constant(
                    decoderHandle(),
                    MethodHandles.lookup(),
                    "d",
                    float.class,
                    -4993925522190767976L,
                    -130864613),
                null);
      } catch (LinkageError error) {
        linked = ConstantLinker.keep(33, null, error);
      }
    }
    return (float) linked.get();
  }

  /**
   * Resolves cell 34, the magnitude that splits windowed targets from sampled ones.
   */
  private static float floatConst33() {
    ConstantLinker linked = ConstantLinker.cells.get(34);
    if (linked == null) {
      try {
        linked =
            ConstantLinker.keep(
                34,
                ConstantLinker.constant(
                    decoderHandle(),
                    MethodHandles.lookup(),
                    "a",
                    float.class,
                    2505444031279159031L,
                    -103905364),
                null);
      } catch (LinkageError error) {
        linked = ConstantLinker.keep(34, null, error);
      }
    }
    return (float) linked.get();
  }

  /**
   * Resolves cell 35, the double added to the target's magnitude before taking the ulp.
   */
  private static double doubleConst34() {
    ConstantLinker linked = ConstantLinker.cells.get(35);
    if (linked == null) {
      try {
        linked =
            ConstantLinker.keep(
                35,
                ConstantLinker.constant(
                    decoderHandle(),
                    MethodHandles.lookup(),
                    "d",
                    double.class,
                    -8115227117882171312L,
                    811961077),
                null);
      } catch (LinkageError error) {
        linked = ConstantLinker.keep(35, null, error);
      }
    }
    return (double) linked.get();
  }

  /**
   * Resolves cell 36, the margin below the target where the window starts.
   */
  private static float floatConst35() {
    ConstantLinker linked = ConstantLinker.cells.get(36);
    if (linked == null) {
      try {
        linked =
            ConstantLinker.keep(
                36,
                ConstantLinker.constant(
                    decoderHandle(),
                    MethodHandles.lookup(),
                    "a",
                    float.class,
                    3554809057319768025L,
                    2080443038),
                null);
      } catch (LinkageError error) {
        linked = ConstantLinker.keep(36, null, error);
      }
    }
    return (float) linked.get();
  }

  /**
   * Resolves cell 37, the margin above the target where the window ends.
   */
  private static float floatConst36() {
    ConstantLinker linked = ConstantLinker.cells.get(37);
    if (linked == null) {
      try {
        linked =
            ConstantLinker.keep(
                37,
                ConstantLinker.constant(
                    decoderHandle(),
                    MethodHandles.lookup(),
                    "b",
                    float.class,
                    6078300393896873758L,
                    -1221859613),
                null);
      } catch (LinkageError error) {
        linked = ConstantLinker.keep(37, null, error);
      }
    }
    return (float) linked.get();
  }

  /**
   * Resolves cell 38, the exclusive limit for the action domain's first key in candidateSet.
   */
  private static int intConst37() {
    ConstantLinker linked = ConstantLinker.cells.get(38);
    if (linked == null) {
      try {
        linked =
            ConstantLinker.keep(
                38,
                ConstantLinker.constant(
                    decoderHandle(),
                    MethodHandles.lookup(),
                    "a",
                    int.class,
                    8692591897638560798L,
                    1811533118),
                null);
      } catch (LinkageError error) {
        linked = ConstantLinker.keep(38, null, error);
      }
    }
    return (int) linked.get();
  }

  /**
   * Resolves cell 39, the lowest level value in candidateSet's sampling loop.
   */
  private static int intConst38() {
    ConstantLinker linked = ConstantLinker.cells.get(39);
    if (linked == null) {
      try {
        linked =
            ConstantLinker.keep(
                39,
                ConstantLinker.constant(
                    decoderHandle(),
                    MethodHandles.lookup(),
                    "c",
                    int.class,
                    5736256321506665708L,
                    733243143),
                null);
      } catch (LinkageError error) {
        linked = ConstantLinker.keep(39, null, error);
      }
    }
    return (int) linked.get();
  }

  /**
   * Resolves cell 40, the upper-bound threshold for sampling the positive side.
   */
  private static float floatConst39() {
    ConstantLinker linked = ConstantLinker.cells.get(40);
    if (linked == null) {
      try {
        linked =
            ConstantLinker.keep(
                40,
                ConstantLinker.constant(
                    decoderHandle(),
                    MethodHandles.lookup(),
                    "c",
                    float.class,
                    -777130684397110161L,
                    1578641480),
                null);
      } catch (LinkageError error) {
        linked = ConstantLinker.keep(40, null, error);
      }
    }
    return (float) linked.get();
  }

  /**
   * Resolves cell 41, the lower-bound threshold for sampling the negative side.
   */
  private static float floatConst40() {
    ConstantLinker linked = ConstantLinker.cells.get(41);
    if (linked == null) {
      try {
        linked =
            ConstantLinker.keep(
                41,
                ConstantLinker.constant(
                    decoderHandle(),
                    MethodHandles.lookup(),
                    "a",
                    float.class,
                    -6110239496093220158L,
                    334854973),
                null);
      } catch (LinkageError error) {
        linked = ConstantLinker.keep(41, null, error);
      }
    }
    return (float) linked.get();
  }

  /**
   * Resolves cell 42, the first exponent passed to sampleGrid.
   */
  private static int intConst41() {
    ConstantLinker linked = ConstantLinker.cells.get(42);
    if (linked == null) {
      try {
        linked =
            ConstantLinker.keep(
                42,
                ConstantLinker.constant(
                    decoderHandle(),
                    MethodHandles.lookup(),
                    "c",
                    int.class,
                    7590263701219358665L,
                    -1608391020),
                null);
      } catch (LinkageError error) {
        linked = ConstantLinker.keep(42, null, error);
      }
    }
    return (int) linked.get();
  }

  /**
   * Resolves cell 43, the last exponent, included, passed to sampleGrid.
   */
  private static int intConst42() {
    ConstantLinker linked = ConstantLinker.cells.get(43);
    if (linked == null) {
      try {
        linked =
            ConstantLinker.keep(
                43,
                ConstantLinker.constant(
                    decoderHandle(),
                    MethodHandles.lookup(),
                    "a",
                    int.class,
                    -137060297123390499L,
                    749101121),
                null);
      } catch (LinkageError error) {
        linked = ConstantLinker.keep(43, null, error);
      }
    }
    return (int) linked.get();
  }
}

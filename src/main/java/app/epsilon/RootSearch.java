package app.epsilon;

import ac.epsilon.Progress;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.LongUnaryOperator;

/**
 * Searches a bracket of sortable long keys for a value picked by a RangePicker. It narrows the
 * bracket with range scanners built over IndexRangeSet instances, and every search records its step
 * count on a StepCounter.
 */
final class RootSearch {
  private final IndexRangeSet signal;
  private final float[] samples;
  private final float scale;
  private final StepCounter counter;
  /**
   * Resolved during class initialization, which also resolves the bootstrap handle in cell 1. A
   * linkage failure in either cell therefore stops the class from initializing, instead of
   * surfacing on the first search.
   */
  private static final int initialFlag = constant0();
  /**
   * Maps a sortable long key to its float and then to the scaled fixed-point index that Scanner
   * compares against the first set.
   */
  private final LongUnaryOperator forward =
                                           l -> FixedPoint.floatToScaled(SortableBits.sortableLongToFloat(l));
  private final LongUnaryOperator backward;

  RootSearch(final IndexRangeSet signal, final float[] samples, final float scale,
             final StepCounter counter) {
    this.signal = signal;
    this.samples = samples;
    this.scale = scale;
    this.counter = counter;
    // Same as forward, except the float is first passed through FloatSpan.averageFloat with this
    // instance's scale. The second set is therefore compared in the transformed space that
    // successful searches return in.
    this.backward =
                  l -> FixedPoint.floatToScaled(FloatSpan.averageFloat(scale,
                                                                       SortableBits.sortableLongToFloat(l)));
  }

  /**
   * Brackets lo..hi over this instance's own signal and the other set, picking from the sample
   * array. Both bounds go through floatToSortableLong so the search runs on long keys; lo must map
   * to a key not above hi's key, or nothing is searched.
   */
  float findRoot(final IndexRangeSet other, final float lo, final float hi) {
    return searchBracket(signal,
                         other,
                         SortableBits.floatToSortableLong(lo),
                         SortableBits.floatToSortableLong(hi),
                         this::scanSamples);
  }

  /**
   * Takes keys that are already sortable longs. With no first set only the backward scanner
   * exists, so no forward scanner is built and no refinement pass runs.
   */
  float findInRange(final IndexRangeSet other,
                    final long from,
                    final long to,
                    final RangePicker picker) {
    return searchBracket(null, other, from, to, picker);
  }

  /**
   * Returns averageFloat(scale, hit) for the first non-NaN pick, or constant11() when from..to is
   * exhausted. If from is greater than to, the loop never runs, zero steps are recorded and
   * constant11() is returned.
   */
  float searchBracket(final IndexRangeSet first,
                      final IndexRangeSet second,
                      final long from,
                      final long to,
                      final RangePicker picker) {
    final Scanner backwardScan = new Scanner(second, backward, counter);
    final Scanner forwardScan;
    built: {
      if (first == null) {
        forwardScan = null;
      } else {
        forwardScan = new Scanner(first, forward, counter);
        if (constant1() != 0) {
          break built;
        }
      }
      while (true) {
        if (constant2() == 0) {
          break;
        }
      }
    }
    final Scanner forwardChecked = forwardScan;
    final Scanner primary;
    chosen: {
      fallback: {
        if (forwardChecked != null) {
          if (constant3() == 0) {
            while (true) {
              if (constant3() == 0) {
                break;
              }
            }
          }
          // Drives the search with the forward scanner unless the first set has more ranges than
          // constant4() times the second set's range count. The cheaper set is walked first and
          // the other one only refines its hits.
          if (second.rangeCount() * constant4() >= first.rangeCount()) {
            primary = forwardChecked;
            break chosen;
          }
          if (constant5() != 0) {
            break fallback;
          }
        }
        while (true) {
          if (constant5() == 0) {
            break;
          }
        }
      }
      primary = backwardScan;
    }
    // When both scanners exist, the one not chosen as primary refines each primary segment. With a
    // null first set this is null and the picker sees primary segments directly.
    final Scanner refinedScan;
    refined: {
      if (forwardChecked == null) {
        if (constant2() == 0) {
          while (true) {
            if (constant3() == 0) {
              break;
            }
          }
        }
        refinedScan = null;
      } else if (primary == backwardScan) {
        if (constant3() == 0) {
          while (true) {
            if (constant2() == 0) {
              break;
            }
          }
        }
        refinedScan = forwardChecked;
      } else {
        refinedScan = backwardScan;
        if (constant3() != 0) {
          break refined;
        }
      }
      while (true) {
        if (constant1() == 0) {
          break;
        }
      }
    }
    {
      // Steps count outer chunks plus primary segments; the refinement pass records its own steps
      // on the refining scanner's counter.
      long cursor = from;
      int steps = 0;
      while (cursor <= to) {
        steps++;
        // Every key in one outer chunk shares this step range, so a chunk never straddles two
        // ranges of scale.
        final LongPair pivot =
                             FloatSpan.findStepRange(this.scale,
                                                     SortableBits.sortableLongToFloat(cursor));
        // The exponential search starts constant7() above cursor in float terms and finds the
        // first key whose step range differs from pivot. Subtracting constant6() turns that into
        // the chunk's last key.
        final long next =
                        SortableBits.exponentialSearch(SortableBits.floatToSortableLong((float) (SortableBits
                                                                                                             .sortableLongToFloat(cursor)
                                                                                                 + constant7())),
                                                       cursor,
                                                       to,
                                                       probe -> {
                                                         boolean z;
                                                         if (!FloatSpan.findStepRange(this.scale,
                                                                                      SortableBits.sortableLongToFloat(probe))
                                                                       .equals(pivot)) {
                                                           if (constant5() == 0) {
                                                             while (true) {
                                                               if (constant1() == 0) {
                                                                 break;
                                                               }
                                                             }
                                                           }
                                                           z = true;
                                                         } else {
                                                           z = false;
                                                           if (constant3() != 0) {
                                                             return z;
                                                           }
                                                         }
                                                         while (true) {
                                                           if (constant2() == 0) {
                                                             break;
                                                           }
                                                         }
                                                         return z;
                                                       })
                                - constant6();
        // Primary segments inside one chunk are visited in ascending key order, and the first
        // segment that yields a pick ends the whole search.
        long segmentStart = cursor;
        while (segmentStart <= next) {
          final long start = primary.findStart(segmentStart, next);
          // findStart past the limit means the primary scanner has no more ranges in this chunk.
          if (start > next) {
            break;
          }
          steps++;
          final long end = primary.findEnd(start, next);
          float result;
          if (refinedScan != null) {
            final long segEnd = end;
            final long segStart = start;
            final RangePicker localPicker = picker;
            final Scanner scan = refinedScan;
            int innerSteps = 0;
            // Inner sub-ranges are clipped to the primary segment, so a pick can only come from
            // keys both scanners accept.
            long innerStart = scan.findStart(segStart, segEnd);
            // Walk the refined scanner's sub-ranges until the picker yields a value
            while (true) {
              if (innerStart > segEnd) {
                Progress.setLimit(scan.counter(), innerSteps);
                result = constant9();
                break;
              }
              innerSteps++;
              final long innerEnd = scan.findEnd(innerStart, segEnd);
              // NaN from the picker means no hit in this sub-range; any other value, including
              // infinities, is accepted.
              final float picked = localPicker.pick(innerStart, innerEnd);
              if (!Float.isNaN(picked)) {
                Progress.setLimit(scan.counter(), innerSteps);
                result = picked;
                break;
              }
              // Resume constant10() past the sub-range just tried so the same sub-range is not
              // picked twice.
              innerStart = scan.findStart(innerEnd + constant10(), segEnd);
            }
          } else {
            result = picker.pick(start, end);
          }
          // A NaN result from either path moves on to the next primary segment instead of
          // returning.
          if (!Float.isNaN(result)) {
            Progress.setLimit(this.counter, steps);
            // Hits are returned in the same averaged space that the backward operator compares in.
            return FloatSpan.averageFloat(this.scale, result);
          }
          // Continue constant8() past the consumed segment within the same chunk.
          segmentStart = end + constant8();
        }
        // The next chunk starts constant6() after this chunk's last key, which undoes the
        // subtraction made when next was computed.
        cursor = next + constant6();
      }
      // Only reached when no segment in from..to produced a pick.
      Progress.setLimit(this.counter, steps);
      return constant11();
    }
  }

  static long findExact(final IndexRangeSet signal,
                                final LongUnaryOperator operator,
                                final long from,
                                final long to,
                                final StepCounter counter) {
    long cursor = from;
    int steps = 0;
    while (cursor <= to) {
      steps++;
      final long value = operator.applyAsLong(cursor);
      final long next = FixedPoint.nextScaledIndex(signal, value);
      if (next == value) {
        Progress.setLimit(counter, steps);
        return cursor;
      }
      if (next == constant12() || operator.applyAsLong(to) > next) {
        break;
      }
      cursor =
             SortableBits.binarySearchFirst(cursor + constant13(),
                                            to,
                                            probe -> {
                                              boolean z;
                                              if (operator.applyAsLong(probe) <= next) {
                                                if (constant5() == 0) {
                                                  while (true) {
                                                    if (constant1() == 0) {
                                                      break;
                                                    }
                                                  }
                                                }
                                                z = true;
                                              } else {
                                                z = false;
                                                if (constant3() != 0) {
                                                  return z;
                                                }
                                              }
                                              while (true) {
                                                if (constant2() == 0) {
                                                  break;
                                                }
                                              }
                                              return z;
                                            });
    }
    Progress.setLimit(counter, steps);
    return to + constant8();
  }

  static long boundary(final IndexRangeSet signal,
                               final LongUnaryOperator operator,
                               final long from,
                               final long to) {
    final long targetValue = FixedPoint.previousScaled(signal, operator.applyAsLong(from));
    final long result;
    if (operator.applyAsLong(to) >= targetValue) {
      if (constant5() == 0) {
        while (true) {
          if (constant3() == 0) {
            break;
          }
        }
      }
      result = to;
    } else {
      result =
             SortableBits.binarySearchFirst(from,
                                            to,
                                            probe -> {
                                              boolean z;
                                              if (operator.applyAsLong(probe) < targetValue) {
                                                if (constant5() == 0) {
                                                  while (true) {
                                                    if (constant3() == 0) {
                                                      break;
                                                    }
                                                  }
                                                }
                                                z = true;
                                              } else {
                                                z = false;
                                                if (constant2() != 0) {
                                                  return z;
                                                }
                                              }
                                              while (true) {
                                                if (constant1() == 0) {
                                                  break;
                                                }
                                              }
                                              return z;
                                            })
                 - constant8();
      if (constant5() != 0) {
        return result;
      }
    }
    while (true) {
      if (constant2() == 0) {
        break;
      }
    }
    return result;
  }

  /**
   * RangePicker used by findRoot. It splits from..to into chunks and returns the first sample, in
   * array order, that Floats.valueInRange accepts for a chunk.
   */
  private float scanSamples(final long from, final long to) {
    // With no samples the lower bound itself is the answer and no steps are recorded.
    if (this.samples == null) {
      if (constant2() == 0) {
        while (true) {
          if (constant2() == 0) {
            break;
          }
        }
      }
      return SortableBits.sortableLongToFloat(from);
    }
    long cursor = from;
    int steps = 0;
    while (cursor <= to) {
      steps++;
      final float startValue = SortableBits.sortableLongToFloat(cursor);
      // If the rest of the bracket is narrower than constant14(), it is taken as one chunk.
      // Otherwise the chunk ends just before the first key at least constant15() above startValue.
      // The subtraction runs in double so the float difference is not rounded.
      final long nextStart =
                           (double) SortableBits.sortableLongToFloat(to) - startValue < constant14()
                                                                                                     ? to
                                                                                                     : SortableBits.binarySearchFirst(cursor,
                                                                                                                                      to,
                                                                                                                                      probe -> {
                                                                                                                                        boolean z;
                                                                                                                                        if ((double) SortableBits.sortableLongToFloat(probe)
                                                                                                                                              - startValue >= constant15()) {
                                                                                                                                          if (constant5() == 0) {
                                                                                                                                            while (true) {
                                                                                                                                              if (constant3() == 0) {
                                                                                                                                                break;
                                                                                                                                              }
                                                                                                                                            }
                                                                                                                                          }
                                                                                                                                          z = true;
                                                                                                                                        } else {
                                                                                                                                          z = false;
                                                                                                                                          if (constant2() != 0) {
                                                                                                                                            return z;
                                                                                                                                          }
                                                                                                                                        }
                                                                                                                                        while (true) {
                                                                                                                                          if (constant1() == 0) {
                                                                                                                                            break;
                                                                                                                                          }
                                                                                                                                        }
                                                                                                                                        return z;
                                                                                                                                      })
                                                                                                       - constant8();
      final float endValue = SortableBits.sortableLongToFloat(nextStart);
      // Every sample is tried against each chunk and counted as a step. Chunks are tried before
      // samples, so an earlier chunk wins over an earlier sample.
      for (final float s : this.samples) {
        steps++;
        final float result = Floats.valueInRange(startValue, endValue, s);
        if (!Float.isNaN(result)) {
          Progress.setLimit(this.counter, steps);
          return result;
        }
      }
      // Next chunk begins constant13() past this chunk's end key.
      cursor = nextStart + constant13();
    }
    Progress.setLimit(this.counter, steps);
    // No sample fell in any chunk of from..to.
    return constant9();
  }

  /**
   * Each constantN resolves its value once through the bootstrap handle and caches it in its own
   * BootstrapCell slot. Later calls return the cached value, or rethrow the cached linkage error.
   */
  private static int constant0() {
    BootstrapCell linked = BootstrapCell.cells.get(0);
    if (linked == null) {
      try {
        Class<?> type = int.class;
        long key = 128771366549284664L;
        int salt = -2003859316;
        MethodHandles.Lookup lookup = MethodHandles.lookup();
        String name = "d";
        MethodHandle bootstrap = bootstrapHandle();
        // Arguments are passed as lookup, name, type, key, salt, matching the parameter order
        // declared in bootstrapType; BootstrapCell.constant reads the type at index 2.
        linked = BootstrapCell.keep(0, BootstrapCell.constant(bootstrap, lookup, name, type, key, salt), null);
      } catch (LinkageError error) {
        linked = BootstrapCell.keep(0, null, error);
      }
    }

    // The cell holds a boxed int here; get() rethrows a cached failure instead of returning.
    return (int)linked.get();
  }

  /**
   * Shared by every constant cell. A failed lookup is cached in cell 1, so all constants then fail
   * with the same error.
   */
  private static MethodHandle bootstrapHandle() {
    BootstrapCell linked = BootstrapCell.cells.get(1);
    if (linked == null) {
      try {
        MethodType type = bootstrapType();
        MethodHandle handle = MethodHandles.lookup().findStatic(ConstantDecoder.class, "a", type);
        linked = BootstrapCell.keep(1, handle, null);
      } catch (ReflectiveOperationException error) {
        // Reflective failures are turned into the matching LinkageError, since cells only hold
        // LinkageError.
        linked = BootstrapCell.keep(1, null, BootstrapCell.failure(error));
      } catch (LinkageError error) {
        linked = BootstrapCell.keep(1, null, error);
      }
    }

    return (MethodHandle)linked.get();
  }

  private static MethodType bootstrapType() {
    // Lookup, String, Class, long, int returning Object: the order every constantN call supplies
    // its arguments in.
    Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, Class.class, Long.TYPE, Integer.TYPE};
    return MethodType.methodType(Object.class, parameters);
  }

  private static int constant1() {
    BootstrapCell linked = BootstrapCell.cells.get(2);
    if (linked == null) {
      try {
        Class<?> type = int.class;
        long key = 4823188063998575938L;
        int salt = -1453267103;
        MethodHandles.Lookup lookup = MethodHandles.lookup();
        String name = "c";
        MethodHandle bootstrap = bootstrapHandle();
        linked = BootstrapCell.keep(2, BootstrapCell.constant(bootstrap, lookup, name, type, key, salt), null);
      } catch (LinkageError error) {
        linked = BootstrapCell.keep(2, null, error);
      }
    }

    return (int)linked.get();
  }

  private static int constant2() {
    BootstrapCell linked = BootstrapCell.cells.get(3);
    if (linked == null) {
      try {
        Class<?> type = int.class;
        long key = 488569562390936913L;
        int salt = -1456196346;
        MethodHandles.Lookup lookup = MethodHandles.lookup();
        String name = "a";
        MethodHandle bootstrap = bootstrapHandle();
        linked = BootstrapCell.keep(3, BootstrapCell.constant(bootstrap, lookup, name, type, key, salt), null);
      } catch (LinkageError error) {
        linked = BootstrapCell.keep(3, null, error);
      }
    }

    return (int)linked.get();
  }

  private static int constant3() {
    BootstrapCell linked = BootstrapCell.cells.get(4);
    if (linked == null) {
      try {
        Class<?> type = int.class;
        long key = 5669808285780762912L;
        int salt = -2040809458;
        MethodHandles.Lookup lookup = MethodHandles.lookup();
        String name = "b";
        MethodHandle bootstrap = bootstrapHandle();
        linked = BootstrapCell.keep(4, BootstrapCell.constant(bootstrap, lookup, name, type, key, salt), null);
      } catch (LinkageError error) {
        linked = BootstrapCell.keep(4, null, error);
      }
    }

    return (int)linked.get();
  }

  private static int constant4() {
    BootstrapCell linked = BootstrapCell.cells.get(5);
    if (linked == null) {
      try {
        Class<?> type = int.class;
        long key = 555149939779136336L;
        int salt = -2116518089;
        MethodHandles.Lookup lookup = MethodHandles.lookup();
        String name = "c";
        MethodHandle bootstrap = bootstrapHandle();
        linked = BootstrapCell.keep(5, BootstrapCell.constant(bootstrap, lookup, name, type, key, salt), null);
      } catch (LinkageError error) {
        linked = BootstrapCell.keep(5, null, error);
      }
    }

    return (int)linked.get();
  }

  private static int constant5() {
    BootstrapCell linked = BootstrapCell.cells.get(6);
    if (linked == null) {
      try {
        Class<?> type = int.class;
        long key = -6483427381012325072L;
        int salt = -1318684280;
        MethodHandles.Lookup lookup = MethodHandles.lookup();
        String name = "d";
        MethodHandle bootstrap = bootstrapHandle();
        linked = BootstrapCell.keep(6, BootstrapCell.constant(bootstrap, lookup, name, type, key, salt), null);
      } catch (LinkageError error) {
        linked = BootstrapCell.keep(6, null, error);
      }
    }

    return (int)linked.get();
  }

  private static long constant6() {
    BootstrapCell linked = BootstrapCell.cells.get(7);
    if (linked == null) {
      try {
        Class<?> type = long.class;
        long key = -6040109470331959752L;
        int salt = -1953502162;
        MethodHandles.Lookup lookup = MethodHandles.lookup();
        String name = "a";
        MethodHandle bootstrap = bootstrapHandle();
        linked = BootstrapCell.keep(7, BootstrapCell.constant(bootstrap, lookup, name, type, key, salt), null);
      } catch (LinkageError error) {
        linked = BootstrapCell.keep(7, null, error);
      }
    }

    return (long)linked.get();
  }

  private static double constant7() {
    BootstrapCell linked = BootstrapCell.cells.get(8);
    if (linked == null) {
      try {
        Class<?> type = double.class;
        long key = 5846553037922389700L;
        int salt = -982168197;
        MethodHandles.Lookup lookup = MethodHandles.lookup();
        String name = "d";
        MethodHandle bootstrap = bootstrapHandle();
        linked = BootstrapCell.keep(8, BootstrapCell.constant(bootstrap, lookup, name, type, key, salt), null);
      } catch (LinkageError error) {
        linked = BootstrapCell.keep(8, null, error);
      }
    }

    return (double)linked.get();
  }

  private static long constant8() {
    BootstrapCell linked = BootstrapCell.cells.get(9);
    if (linked == null) {
      try {
        Class<?> type = long.class;
        long key = 7799815555174251569L;
        int salt = -744925422;
        MethodHandles.Lookup lookup = MethodHandles.lookup();
        String name = "c";
        MethodHandle bootstrap = bootstrapHandle();
        linked = BootstrapCell.keep(9, BootstrapCell.constant(bootstrap, lookup, name, type, key, salt), null);
      } catch (LinkageError error) {
        linked = BootstrapCell.keep(9, null, error);
      }
    }

    return (long)linked.get();
  }

  private static float constant9() {
    BootstrapCell linked = BootstrapCell.cells.get(10);
    if (linked == null) {
      try {
        Class<?> type = float.class;
        long key = -2271394779047827726L;
        int salt = 1144286679;
        MethodHandles.Lookup lookup = MethodHandles.lookup();
        String name = "d";
        MethodHandle bootstrap = bootstrapHandle();
        linked = BootstrapCell.keep(10, BootstrapCell.constant(bootstrap, lookup, name, type, key, salt), null);
      } catch (LinkageError error) {
        linked = BootstrapCell.keep(10, null, error);
      }
    }

    return (float)linked.get();
  }

  private static long constant10() {
    BootstrapCell linked = BootstrapCell.cells.get(11);
    if (linked == null) {
      try {
        Class<?> type = long.class;
        long key = 4905763287897736691L;
        int salt = -358682712;
        MethodHandles.Lookup lookup = MethodHandles.lookup();
        String name = "d";
        MethodHandle bootstrap = bootstrapHandle();
        linked = BootstrapCell.keep(11, BootstrapCell.constant(bootstrap, lookup, name, type, key, salt), null);
      } catch (LinkageError error) {
        linked = BootstrapCell.keep(11, null, error);
      }
    }

    return (long)linked.get();
  }

  private static float constant11() {
    BootstrapCell linked = BootstrapCell.cells.get(12);
    if (linked == null) {
      try {
        Class<?> type = float.class;
        long key = -6618442458823113224L;
        int salt = -1403854831;
        MethodHandles.Lookup lookup = MethodHandles.lookup();
        String name = "c";
        MethodHandle bootstrap = bootstrapHandle();
        linked = BootstrapCell.keep(12, BootstrapCell.constant(bootstrap, lookup, name, type, key, salt), null);
      } catch (LinkageError error) {
        linked = BootstrapCell.keep(12, null, error);
      }
    }

    return (float)linked.get();
  }

  private static long constant12() {
    BootstrapCell linked = BootstrapCell.cells.get(13);
    if (linked == null) {
      try {
        Class<?> type = long.class;
        long key = -6133242815167696000L;
        int salt = 2058342667;
        MethodHandles.Lookup lookup = MethodHandles.lookup();
        String name = "a";
        MethodHandle bootstrap = bootstrapHandle();
        linked = BootstrapCell.keep(13, BootstrapCell.constant(bootstrap, lookup, name, type, key, salt), null);
      } catch (LinkageError error) {
        linked = BootstrapCell.keep(13, null, error);
      }
    }

    return (long)linked.get();
  }

  private static long constant13() {
    BootstrapCell linked = BootstrapCell.cells.get(14);
    if (linked == null) {
      try {
        Class<?> type = long.class;
        long key = 7211122484402387014L;
        int salt = 1831838184;
        MethodHandles.Lookup lookup = MethodHandles.lookup();
        String name = "b";
        MethodHandle bootstrap = bootstrapHandle();
        linked = BootstrapCell.keep(14, BootstrapCell.constant(bootstrap, lookup, name, type, key, salt), null);
      } catch (LinkageError error) {
        linked = BootstrapCell.keep(14, null, error);
      }
    }

    return (long)linked.get();
  }

  private static double constant14() {
    BootstrapCell linked = BootstrapCell.cells.get(15);
    if (linked == null) {
      try {
        Class<?> type = double.class;
        long key = -2366363077697160589L;
        int salt = -143652389;
        MethodHandles.Lookup lookup = MethodHandles.lookup();
        String name = "b";
        MethodHandle bootstrap = bootstrapHandle();
        linked = BootstrapCell.keep(15, BootstrapCell.constant(bootstrap, lookup, name, type, key, salt), null);
      } catch (LinkageError error) {
        linked = BootstrapCell.keep(15, null, error);
      }
    }

    return (double)linked.get();
  }

  private static double constant15() {
    BootstrapCell linked = BootstrapCell.cells.get(16);
    if (linked == null) {
      try {
        Class<?> type = double.class;
        long key = -4609511863658935682L;
        int salt = 1536728587;
        MethodHandles.Lookup lookup = MethodHandles.lookup();
        String name = "c";
        MethodHandle bootstrap = bootstrapHandle();
        linked = BootstrapCell.keep(16, BootstrapCell.constant(bootstrap, lookup, name, type, key, salt), null);
      } catch (LinkageError error) {
        linked = BootstrapCell.keep(16, null, error);
      }
    }

    return (double)linked.get();
  }

  // Caches each bootstrap result (or its linkage failure) once per cell index.
  private static final class BootstrapCell {
    /**
     * One slot per cell index 0..16; the size must grow if a new constant cell is added.
     */
    static final AtomicReferenceArray<BootstrapCell> cells = new AtomicReferenceArray<>(17);
    final Object value;
    final LinkageError error;

    BootstrapCell(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static BootstrapCell keep(int cell, Object value, LinkageError error) {
      // Only the first writer of a slot wins. Concurrent resolvers may each call the bootstrap,
      // but every caller gets the same stored cell, so a slot never changes once set.
      cells.compareAndSet(cell, null, new BootstrapCell(value, error));
      return cells.get(cell);
    }

    /**
     * A cached failure is rethrown as the same error object on every call, not recomputed.
     */
    Object get() {
      if (this.error != null) {
        throw this.error;
      } else {
        return this.value;
      }
    }

    static Object site(MethodHandle bootstrap, Object ... arguments) {
      try {
        Object made = bootstrap.invokeWithArguments(arguments);
        if (made instanceof CallSite) {
          if (((CallSite)made).getTarget().type().equals(arguments[2])) {
            return made;
          } else {
            throw new WrongMethodTypeException();
          }
        } else {
          throw new ClassCastException();
        }
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    static Object constant(MethodHandle bootstrap, Object ... arguments) {
      try {
        // Rejects a handle that cannot receive a Lookup as its first argument before invoking it.
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }

        Class<?> type = (Class<?>)arguments[2];
        // Passing the result through identity(type) casts or unboxes it to the requested class, so
        // a mismatched result fails here instead of at the caller.
        return MethodHandles.identity(type).invoke(bootstrap.invokeWithArguments(arguments));
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    /**
     * A LinkageError cause is returned as is. Otherwise the exception type picks the error: access
     * maps to IllegalAccessError, missing method to NoSuchMethodError, missing field to
     * NoSuchFieldError, and anything else to IncompatibleClassChangeError.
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

        // Keeps the deepest available cause so the original reflective failure stays in the stack
        // trace.
        error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
        return error;
      }
    }

    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      throw (T) thrown;
    }
  }
}

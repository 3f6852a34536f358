/*
 * Splits a numeric interval into an ordered list of windows, each tagged with a long count, around
 * a float value scaled by an integer multiplier. buildSegments clips the caller's bounds to a band
 * derived from 2^exponent and gathers candidate spans near several centres, through addCandidates
 * and addRange. It sorts the spans and sweeps them left to right, emitting one window per covered
 * span and one per gap, whose count comes from levelFor, before mergeSegments joins qualifying
 * neighbours. Every numeric constant is fetched lazily through a method handle bound to
 * ConstantDecoder.a and cached in the shared LinkCell slot array, where the first stored value or
 * LinkageError is kept for the life of the class.
 */
package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

public final class Segmenter {
  /**
   * Resolved while the class initializes, so a LinkageError from this lookup makes class
   * initialization itself fail.
   */
  private static final double minScale = constant0();

  private static final double maxScale = constant1();

  /**
   * Holds the same slot value that addCandidates reads through constant2() as its last scanned
   * level.
   */
  private static final int maxLevel = constant2();

  /**
   * Cannot be instantiated from outside; every member is static.
   */
  private Segmenter() {
  }

  /**
   * Returns Window objects in ascending order covering [lower, upper], the caller's bounds clipped
   * to [scale, constant4()*scale]; the raw List holds Windows even though the signature does not
   * say so.
   */
  public static List buildSegments(float value, int exponent, int multiplier, double lowerBound,
      double upperBound) {
    // Math.scalb multiplies by 2^exponent exactly, barring overflow or underflow, so exponent 3
    // gives eight times constant3() and exponent -1 gives half of it.
    double scale = Math.scalb(constant3(), exponent);
    double lower = Math.max(lowerBound, scale);
    double upper = Math.min(upperBound, constant4() * scale);
    List segments = new ArrayList<>();
    // The negated test means a NaN bound, as well as an inverted range, returns the empty list.
    if (!(lower <= upper)) {
      // These tests read only cached constants, never the arguments, so which branch runs is fixed
      // once the constants are resolved.
      if (constant5() == 0) {
        while (true) {
          if (constant6() == 0) {
            return segments;
          }
        }
      }
      return segments;
    }
    // Integer division truncates toward zero, so exponent -5 divided by 2 gives -2 rather than -3;
    // addCandidates scans only levels strictly above this one.
    int startLevel = constant7() + exponent / constant8();
    List<CandidateSpan> spans = new ArrayList<>();
    double scaleRadius = constant9();
    // A span of radius constant9() around scale is added only when it overlaps [lower, upper],
    // tested with closed ends so a span that merely touches a bound still counts.
    scaleCenter: {
      if (scale + scaleRadius >= lower) {
        if (constant5() == 0) {
          while (true) {
            if (constant6() == 0) {
              break;
            }
          }
        }
        if (scale - scaleRadius <= upper) {
          spans.add(new CandidateSpan(scale - scaleRadius, scale + scaleRadius));
          if (constant5() != 0) {
            break scaleCenter;
          }
        }
      }
      while (true) {
        if (constant10() == 0) {
          break;
        }
      }
    }
    // Same overlap test for a second centre, constant11() times scale, reusing the radius from
    // constant9().
    double scaledCenter = constant11() * scale;
    double scaledRadius = constant9();
    if (scaledCenter + scaledRadius >= lower) {
      if (constant5() == 0) {
        while (true) {
          if (constant6() == 0) {
            break;
          }
        }
      }
      if (scaledCenter - scaledRadius <= upper) {
        if (constant12() == 0) {
          while (true) {
            if (constant12() == 0) {
              break;
            }
          }
        }
        spans.add(new CandidateSpan(scaledCenter - scaledRadius, scaledCenter + scaledRadius));
      }
    }
    // The float value is widened to double here, so every candidate centre is computed in double
    // precision.
    addCandidates(spans, value, multiplier, lower, upper, startLevel);
    // The sweep below relies on ascending span starts; spans with equal starts keep insertion
    // order because List.sort is stable.
    spans.sort(Comparator.comparingDouble(CandidateSpan::min));
    // The cursor marks how far [lower, upper] is already covered. With lower 0, upper 10 and spans
    // [2,4] and [3,6], the first span adds gap [0,2] and span [2,4] and moves the cursor to 4; the
    // second is cut to start at 4, adds [4,6] and moves the cursor to 6; the tail then adds
    // [6,10].
    double cursor = lower;
    for (CandidateSpan span : spans) {
      double spanLower = Math.max(span.min(), lower);
      double spanUpper = Math.min(span.max(), upper);
      // Skips spans that lie fully outside the bounds after clipping, and spans that end before
      // the cursor, which are already covered.
      if (spanLower > spanUpper || spanUpper < cursor) {
        continue;
      }
      // The uncovered stretch before this span gets a count that levelFor computes from its own
      // ends.
      if (spanLower > cursor) {
        segments.add(new Window(cursor, spanLower, levelFor(value, exponent, multiplier, cursor, spanLower)));
      }
      // Starting at the cursor keeps overlapping spans from covering the same ground twice; every
      // covered stretch gets the count constant13().
      segments.add(new Window(Math.max(spanLower, cursor), spanUpper, constant13()));
      cursor = spanUpper;
      // Later spans start no earlier than this one, so once the cursor reaches upper nothing more
      // can be added.
      if (cursor >= upper) {
        break;
      }
    }
    // Close the remaining gap up to the upper bound, or cover the whole range when nothing matched
    tail: {
      // The early return needs at least one window. An empty list here arises only when lower
      // equals upper and no span was used, and that case goes on to add a single window at that
      // point.
      if (!(cursor < upper)) {
        if (!segments.isEmpty()) {
          return mergeSegments(segments);
        }
        if (constant6() != 0) {
          break tail;
        }
      }
      while (true) {
        if (constant5() == 0) {
          break;
        }
      }
    }
    // This final gap runs from the cursor to upper and is counted by levelFor; every path that
    // produces windows ends in mergeSegments.
    segments.add(new Window(cursor, upper, levelFor(value, exponent, multiplier, cursor, upper)));
    return mergeSegments(segments);
  }

  /**
   * Appends spans to the caller's list, each kept only when it overlaps [lower, upper]: one around
   * multiplier*value, a pair per level stepping up and down from value, and the narrow spans from
   * addRange. Offsets such as step are added to value before multiplying, so all spans live in the
   * multiplied domain.
   */
  private static void addCandidates(List spans, double value, int multiplier, double lower, double upper,
      int startLevel) {
    double radius = constant14();
    // The int multiplier is widened to double before the product, so the product cannot overflow
    // as an int.
    double center = multiplier * value;
    baseCenter: {
      if (center + radius >= lower) {
        if (constant10() == 0) {
          while (true) {
            if (constant12() == 0) {
              break;
            }
          }
        }
        if (center - radius <= upper) {
          if (constant10() == 0) {
            while (true) {
              if (constant5() == 0) {
                break;
              }
            }
          }
          spans.add(new CandidateSpan(center - radius, center + radius));
          if (constant6() != 0) {
            break baseCenter;
          }
        }
      }
      while (true) {
        if (constant10() == 0) {
          break;
        }
      }
    }
    // Levels run from 0 to constant15() inclusive and step doubles each level, so level 3 steps
    // eight times constant16() above and below value; spans above use radius constant17() and
    // spans below use constant14().
    for (int level = 0; level <= constant15(); level++) {
      double step = Math.scalb(constant16(), level);
      double upRadius = constant17();
      double upCenter = multiplier * (value + step);
      if (upCenter + upRadius >= lower && upCenter - upRadius <= upper) {
        spans.add(new CandidateSpan(upCenter - upRadius, upCenter + upRadius));
      }
      double downRadius = constant14();
      double downCenter = multiplier * (value - step);
      if (downCenter + downRadius >= lower && downCenter - downRadius <= upper) {
        spans.add(new CandidateSpan(downCenter - downRadius, downCenter + downRadius));
      }
    }
    // Turns the bounds, widened by span radii, back into offsets from value by dividing by
    // multiplier; min and max keep the two ends ordered when a negative multiplier reverses them.
    double rangeStart = Math.min((lower - constant18()) / multiplier, (upper + constant17()) / multiplier) - value;
    double rangeEnd = Math.max((lower - constant14()) / multiplier, (upper + constant0()) / multiplier) - value;
    // Each level from startLevel+1 to constant2() contributes a positive band [scale,
    // constant4()*scale] and a band from constant19()*scale to -scale, both intersected with the
    // offset range before addRange walks them.
    for (int level = startLevel + 1; level <= constant2(); level++) {
      double scale = Math.scalb(constant3(), level);
      addRange(spans, value, multiplier, lower, upper, Math.max(rangeStart, scale),
          Math.min(rangeEnd, constant4() * scale));
      addRange(spans, value, multiplier, lower, upper, Math.max(rangeStart, constant19() * scale),
          Math.min(rangeEnd, -scale));
    }
  }

  /**
   * For every float offset in [from, to], takes the midpoint of the offset and its float successor
   * and keeps a span of radius constant18() around multiplier*(value+midpoint) when it overlaps
   * [lower, upper]. The work grows with how many floats the range holds, and floats are denser
   * near zero.
   */
  private static void addRange(List spans, double value, int multiplier, double lower, double upper, double from,
      double to) {
    // The negated test also returns for NaN ends, which arrive when rangeStart or rangeEnd is NaN,
    // since Math.max and Math.min pass NaN through.
    if (!(from <= to)) {
      if (constant6() == 0) {
        while (true) {
          if (constant10() == 0) {
            return;
          }
        }
      }
      return;
    }
    // Walk every float between the two offsets, starting at the first one not above the start
    float offset;
    // Example: from 1.00000009 rounds to the float just above 1.0, which exceeds from, so one step
    // down gives 1.0f.
    for (offset = (float) from; offset > from; offset = Math.nextDown(offset)) {
    }
    // The comparison widens offset to double, so it is checked exactly against to.
    for (; offset <= to; offset = Math.nextUp(offset)) {
      double next = Math.nextUp(offset);
      // The sum of two adjacent floats is exact in double, so the only rounding comes from the
      // division by constant11().
      double middle = (offset + next) / constant11();
      // Stops on a non-finite midpoint, as when next has stepped past Float.MAX_VALUE to infinity,
      // or when next equals constant20().
      if (!Double.isFinite(middle) || next == constant20()) {
        break;
      }
      double radius = constant18();
      double center = multiplier * (value + middle);
      if (center + radius >= lower && center - radius <= upper) {
        spans.add(new CandidateSpan(center - radius, center + radius));
      }
    }
  }

  /**
   * Gives the count for an uncovered window [start, end]. It picks a base from the size of
   * constant3()*2^(exponent - constant21()), then raises it when
   * multiplier*(start+end)/constant11() lies close to value, judged only by the binary exponent of
   * that difference.
   */
  private static long levelFor(float value, int exponent, int multiplier, double start, double end) {
    long base;
    pickBase: {
      // The base is constant23() when constant3()*2^(exponent - constant21()) reaches
      // constant22(), otherwise constant24().
      if (Math.scalb(constant3(), exponent - constant21()) >= constant22()) {
        if (constant6() == 0) {
          while (true) {
            if (constant10() == 0) {
              break;
            }
          }
        }
        base = constant23();
      } else {
        base = constant24();
        if (constant10() != 0) {
          break pickBase;
        }
      }
      while (true) {
        if (constant6() == 0) {
          break;
        }
      }
    }
    long level = base;
    // Math.getExponent returns the unbiased binary exponent: 12.0 gives 3, 0.3 gives -2, zero
    // gives -1023, and NaN or infinity gives 1024, so zero counts as closest and NaN as farthest.
    int distanceExponent = Math.getExponent(multiplier * (start + end) / constant11() - value);
    // The threshold moves with the caller's exponent, which is truncated toward zero by the
    // integer division.
    if (distanceExponent <= constant25() + exponent / constant26()) {
      // The candidate is constant3()*2^(distanceExponent - constant21()) divided by constant28(),
      // floored at constant27(). The cast to long truncates toward zero and caps at
      // Long.MAX_VALUE, and the outer max keeps the result at or above base.
      level = Math.max(level,
          (long) Math.max(constant27(),
              Math.scalb(constant3(), distanceExponent - constant21()) / constant28()));
      if (constant6() != 0) {
        return level;
      }
    }
    while (true) {
      if (constant12() == 0) {
        break;
      }
    }
    return level;
  }

  /**
   * Copies windows in order and drops inverted ones, whose lower end is above the upper. A window
   * is folded into the one kept before it when the earlier count is constant29() and the later is
   * constant30(); the folded window keeps the earlier lower end and count constant31(). Only list
   * neighbours are compared, so a folded window folds again only if constant31() equals
   * constant29().
   */
  private static List mergeSegments(List segments) {
    List merged = new ArrayList<>();
    // Unchecked cast: an element that is not a Window fails here with ClassCastException.
    for (Window current : (List<Window>) segments) {
      // Previous is read before the inversion check, but skipped windows never reach merged, so it
      // is always the last kept window.
      Window previous = merged.isEmpty() ? null : (Window) merged.get(merged.size() - 1);
      if (current.lower() > current.upper()) {
        continue;
      }
      if (previous != null && (previous.count() == constant29() && current.count() == constant30())) {
        // Math.max keeps the earlier upper end when the later window ends inside the earlier one.
        merged.set(merged.size() - 1,
            new Window(previous.lower(), Math.max(previous.upper(), current.upper()), constant31()));
        continue;
      }
      merged.add(current);
    }
    return merged;
  }

  /**
   * Returns the double in slot 0. On first use it resolves the value by calling the bootstrap
   * handle with this class's lookup, a name, the expected type and two numeric arguments. A
   * LinkageError is cached like a value, so later calls rethrow the same error instead of
   * retrying; the other constantN methods follow the same pattern with their own slot, name, type
   * and arguments.
   */
  private static double constant0() {
    LinkCell cell = LinkCell.cells.get(0);
    if (cell == null) {
      try {
        // keep stores only into an empty slot, so if another thread resolved first, its cell is
        // returned and this result is dropped.
        cell = LinkCell.keep(0,
            LinkCell.constant(bootstrapHandle(), MethodHandles.lookup(), "b", double.class,
                -8754431053990692292L, -704447772),
            null);
      } catch (LinkageError linkageError) {
        // Only LinkageError is cached; any other Error from the bootstrap call propagates and
        // leaves the slot empty for a later retry.
        cell = LinkCell.keep(0, null, linkageError);
      }
    }
    // LinkCell.constant has already converted the result to double.class and reboxed it, so this
    // cast to Double holds.
    return ((Double) cell.get()).doubleValue();
  }

  /**
   * Looks up the static method a on ConstantDecoder once and caches the handle in slot 1, which
   * every constantN call shares.
   */
  private static MethodHandle bootstrapHandle() {
    LinkCell cell = LinkCell.cells.get(1);
    if (cell == null) {
      try {
        cell = LinkCell.keep(1,
            MethodHandles.lookup().findStatic(ConstantDecoder.class, "a",
                bootstrapType()),
            null);
      } catch (ReflectiveOperationException reflectiveOperationException) {
        // Reflective lookup failures become the matching LinkageError, so they are cached and
        // rethrown like the other slot errors.
        cell = LinkCell.keep(1, null, LinkCell.failure(reflectiveOperationException));
      } catch (LinkageError linkageError) {
        cell = LinkCell.keep(1, null, linkageError);
      }
    }
    return (MethodHandle) cell.get();
  }

  /**
   * The types must match the target method exactly; any mismatch makes findStatic throw
   * NoSuchMethodException, which bootstrapHandle turns into NoSuchMethodError.
   */
  private static MethodType bootstrapType() {
    Class[] parameters;
    parameters = new Class[5];
    parameters[0] = MethodHandles.Lookup.class;
    parameters[1] = String.class;
    parameters[2] = Class.class;
    parameters[3] = long.class;
    parameters[4] = int.class;
    return MethodType.methodType(Object.class, parameters);
  }

  private static double constant1() {
    LinkCell cell = LinkCell.cells.get(2);
    if (cell == null) {
      try {
        cell = LinkCell.keep(2,
            LinkCell.constant(bootstrapHandle(), MethodHandles.lookup(), "c", double.class,
                -6655505346640482325L, 748066012),
            null);
      } catch (LinkageError linkageError) {
        cell = LinkCell.keep(2, null, linkageError);
      }
    }
    return ((Double) cell.get()).doubleValue();
  }

  /**
   * Slot 3 holds the last level addCandidates scans, the same value stored in maxLevel.
   */
  private static int constant2() {
    LinkCell cell = LinkCell.cells.get(3);
    if (cell == null) {
      try {
        cell = LinkCell.keep(3,
            LinkCell.constant(bootstrapHandle(), MethodHandles.lookup(), "d", int.class,
                -1336543209435243767L, 835110255),
            null);
      } catch (LinkageError linkageError) {
        cell = LinkCell.keep(3, null, linkageError);
      }
    }
    return ((Integer) cell.get()).intValue();
  }

  private static double constant3() {
    LinkCell cell = LinkCell.cells.get(4);
    if (cell == null) {
      try {
        cell = LinkCell.keep(4,
            LinkCell.constant(bootstrapHandle(), MethodHandles.lookup(), "a", double.class,
                -4593323609381219949L, -197721194),
            null);
      } catch (LinkageError linkageError) {
        cell = LinkCell.keep(4, null, linkageError);
      }
    }
    return ((Double) cell.get()).doubleValue();
  }

  private static double constant4() {
    LinkCell cell = LinkCell.cells.get(5);
    if (cell == null) {
      try {
        cell = LinkCell.keep(5,
            LinkCell.constant(bootstrapHandle(), MethodHandles.lookup(), "b", double.class,
                -2700253890493964789L, -468636232),
            null);
      } catch (LinkageError linkageError) {
        cell = LinkCell.keep(5, null, linkageError);
      }
    }
    return ((Double) cell.get()).doubleValue();
  }

  /**
   * Slot 6 is read only in branch tests in buildSegments and addCandidates.
   */
  private static int constant5() {
    LinkCell cell = LinkCell.cells.get(6);
    if (cell == null) {
      try {
        cell = LinkCell.keep(6,
            LinkCell.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class,
                3434745536420302937L, -975661747),
            null);
      } catch (LinkageError linkageError) {
        cell = LinkCell.keep(6, null, linkageError);
      }
    }
    return ((Integer) cell.get()).intValue();
  }

  /**
   * Slot 7 is read only in branch tests in buildSegments, addCandidates, addRange and levelFor.
   */
  private static int constant6() {
    LinkCell cell = LinkCell.cells.get(7);
    if (cell == null) {
      try {
        cell = LinkCell.keep(7,
            LinkCell.constant(bootstrapHandle(), MethodHandles.lookup(), "d", int.class,
                630534384834378874L, 1126381880),
            null);
      } catch (LinkageError linkageError) {
        cell = LinkCell.keep(7, null, linkageError);
      }
    }
    return ((Integer) cell.get()).intValue();
  }

  private static int constant7() {
    LinkCell cell = LinkCell.cells.get(8);
    if (cell == null) {
      try {
        cell = LinkCell.keep(8,
            LinkCell.constant(bootstrapHandle(), MethodHandles.lookup(), "d", int.class,
                -6455792383543212686L, -584397115),
            null);
      } catch (LinkageError linkageError) {
        cell = LinkCell.keep(8, null, linkageError);
      }
    }
    return ((Integer) cell.get()).intValue();
  }

  private static int constant8() {
    LinkCell cell = LinkCell.cells.get(9);
    if (cell == null) {
      try {
        cell = LinkCell.keep(9,
            LinkCell.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class,
                4256572335452992273L, -647524778),
            null);
      } catch (LinkageError linkageError) {
        cell = LinkCell.keep(9, null, linkageError);
      }
    }
    return ((Integer) cell.get()).intValue();
  }

  private static double constant9() {
    LinkCell cell = LinkCell.cells.get(10);
    if (cell == null) {
      try {
        cell = LinkCell.keep(10,
            LinkCell.constant(bootstrapHandle(), MethodHandles.lookup(), "b", double.class,
                2943806815911105303L, 1281215107),
            null);
      } catch (LinkageError linkageError) {
        cell = LinkCell.keep(10, null, linkageError);
      }
    }
    return ((Double) cell.get()).doubleValue();
  }

  private static int constant10() {
    LinkCell cell = LinkCell.cells.get(11);
    if (cell == null) {
      try {
        cell = LinkCell.keep(11,
            LinkCell.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class,
                -2211781650284797915L, 1552295364),
            null);
      } catch (LinkageError linkageError) {
        cell = LinkCell.keep(11, null, linkageError);
      }
    }
    return ((Integer) cell.get()).intValue();
  }

  private static double constant11() {
    LinkCell cell = LinkCell.cells.get(12);
    if (cell == null) {
      try {
        cell = LinkCell.keep(12,
            LinkCell.constant(bootstrapHandle(), MethodHandles.lookup(), "a", double.class,
                -4635887254094517085L, -1417914936),
            null);
      } catch (LinkageError linkageError) {
        cell = LinkCell.keep(12, null, linkageError);
      }
    }
    return ((Double) cell.get()).doubleValue();
  }

  private static int constant12() {
    LinkCell cell = LinkCell.cells.get(13);
    if (cell == null) {
      try {
        cell = LinkCell.keep(13,
            LinkCell.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class,
                1062815042936371459L, -1501589576),
            null);
      } catch (LinkageError linkageError) {
        cell = LinkCell.keep(13, null, linkageError);
      }
    }
    return ((Integer) cell.get()).intValue();
  }

  /**
   * Slot 14 holds the count given to every window covered by a candidate span.
   */
  private static long constant13() {
    LinkCell cell = LinkCell.cells.get(14);
    if (cell == null) {
      try {
        cell = LinkCell.keep(14,
            LinkCell.constant(bootstrapHandle(), MethodHandles.lookup(), "b", long.class,
                3893298180007314395L, -975661747),
            null);
      } catch (LinkageError linkageError) {
        cell = LinkCell.keep(14, null, linkageError);
      }
    }
    return ((Long) cell.get()).longValue();
  }

  private static double constant14() {
    LinkCell cell = LinkCell.cells.get(15);
    if (cell == null) {
      try {
        cell = LinkCell.keep(15,
            LinkCell.constant(bootstrapHandle(), MethodHandles.lookup(), "a", double.class,
                2015236085015359556L, 1290448175),
            null);
      } catch (LinkageError linkageError) {
        cell = LinkCell.keep(15, null, linkageError);
      }
    }
    return ((Double) cell.get()).doubleValue();
  }

  private static int constant15() {
    LinkCell cell = LinkCell.cells.get(16);
    if (cell == null) {
      try {
        cell = LinkCell.keep(16,
            LinkCell.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class,
                3651419833136516223L, 269301916),
            null);
      } catch (LinkageError linkageError) {
        cell = LinkCell.keep(16, null, linkageError);
      }
    }
    return ((Integer) cell.get()).intValue();
  }

  private static double constant16() {
    LinkCell cell = LinkCell.cells.get(17);
    if (cell == null) {
      try {
        cell = LinkCell.keep(17,
            LinkCell.constant(bootstrapHandle(), MethodHandles.lookup(), "c", double.class,
                -1676453504781846553L, 845791189),
            null);
      } catch (LinkageError linkageError) {
        cell = LinkCell.keep(17, null, linkageError);
      }
    }
    return ((Double) cell.get()).doubleValue();
  }

  private static double constant17() {
    LinkCell cell = LinkCell.cells.get(18);
    if (cell == null) {
      try {
        cell = LinkCell.keep(18,
            LinkCell.constant(bootstrapHandle(), MethodHandles.lookup(), "d", double.class,
                -4246940086267189866L, 635612861),
            null);
      } catch (LinkageError linkageError) {
        cell = LinkCell.keep(18, null, linkageError);
      }
    }
    return ((Double) cell.get()).doubleValue();
  }

  private static double constant18() {
    LinkCell cell = LinkCell.cells.get(19);
    if (cell == null) {
      try {
        cell = LinkCell.keep(19,
            LinkCell.constant(bootstrapHandle(), MethodHandles.lookup(), "c", double.class,
                -9404878303360966L, 2021165171),
            null);
      } catch (LinkageError linkageError) {
        cell = LinkCell.keep(19, null, linkageError);
      }
    }
    return ((Double) cell.get()).doubleValue();
  }

  private static double constant19() {
    LinkCell cell = LinkCell.cells.get(20);
    if (cell == null) {
      try {
        cell = LinkCell.keep(20,
            LinkCell.constant(bootstrapHandle(), MethodHandles.lookup(), "c", double.class,
                -9181236641326372941L, -701025985),
            null);
      } catch (LinkageError linkageError) {
        cell = LinkCell.keep(20, null, linkageError);
      }
    }
    return ((Double) cell.get()).doubleValue();
  }

  /**
   * Slot 21 holds the successor value at which addRange stops walking.
   */
  private static double constant20() {
    LinkCell cell = LinkCell.cells.get(21);
    if (cell == null) {
      try {
        cell = LinkCell.keep(21,
            LinkCell.constant(bootstrapHandle(), MethodHandles.lookup(), "d", double.class,
                7525533825260164033L, -1582043831),
            null);
      } catch (LinkageError linkageError) {
        cell = LinkCell.keep(21, null, linkageError);
      }
    }
    return ((Double) cell.get()).doubleValue();
  }

  private static int constant21() {
    LinkCell cell = LinkCell.cells.get(22);
    if (cell == null) {
      try {
        cell = LinkCell.keep(22,
            LinkCell.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class,
                5650619359549024096L, 1118482484),
            null);
      } catch (LinkageError linkageError) {
        cell = LinkCell.keep(22, null, linkageError);
      }
    }
    return ((Integer) cell.get()).intValue();
  }

  private static double constant22() {
    LinkCell cell = LinkCell.cells.get(23);
    if (cell == null) {
      try {
        cell = LinkCell.keep(23,
            LinkCell.constant(bootstrapHandle(), MethodHandles.lookup(), "c", double.class,
                -7838117751027423288L, 583406875),
            null);
      } catch (LinkageError linkageError) {
        cell = LinkCell.keep(23, null, linkageError);
      }
    }
    return ((Double) cell.get()).doubleValue();
  }

  /**
   * Slot 24 holds the larger-exponent base count used by levelFor.
   */
  private static long constant23() {
    LinkCell cell = LinkCell.cells.get(24);
    if (cell == null) {
      try {
        cell = LinkCell.keep(24,
            LinkCell.constant(bootstrapHandle(), MethodHandles.lookup(), "c", long.class,
                -3038325392293880808L, -390530528),
            null);
      } catch (LinkageError linkageError) {
        cell = LinkCell.keep(24, null, linkageError);
      }
    }
    return ((Long) cell.get()).longValue();
  }

  private static long constant24() {
    LinkCell cell = LinkCell.cells.get(25);
    if (cell == null) {
      try {
        cell = LinkCell.keep(25,
            LinkCell.constant(bootstrapHandle(), MethodHandles.lookup(), "a", long.class,
                575215556147158860L, -346941867),
            null);
      } catch (LinkageError linkageError) {
        cell = LinkCell.keep(25, null, linkageError);
      }
    }
    return ((Long) cell.get()).longValue();
  }

  private static int constant25() {
    LinkCell cell = LinkCell.cells.get(26);
    if (cell == null) {
      try {
        cell = LinkCell.keep(26,
            LinkCell.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class,
                2614070356302401777L, 1651127019),
            null);
      } catch (LinkageError linkageError) {
        cell = LinkCell.keep(26, null, linkageError);
      }
    }
    return ((Integer) cell.get()).intValue();
  }

  private static int constant26() {
    LinkCell cell = LinkCell.cells.get(27);
    if (cell == null) {
      try {
        cell = LinkCell.keep(27,
            LinkCell.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class,
                1587787939799180390L, -1883061760),
            null);
      } catch (LinkageError linkageError) {
        cell = LinkCell.keep(27, null, linkageError);
      }
    }
    return ((Integer) cell.get()).intValue();
  }

  private static double constant27() {
    LinkCell cell = LinkCell.cells.get(28);
    if (cell == null) {
      try {
        cell = LinkCell.keep(28,
            LinkCell.constant(bootstrapHandle(), MethodHandles.lookup(), "d", double.class,
                2783544645010083575L, 1947350389),
            null);
      } catch (LinkageError linkageError) {
        cell = LinkCell.keep(28, null, linkageError);
      }
    }
    return ((Double) cell.get()).doubleValue();
  }

  private static double constant28() {
    LinkCell cell = LinkCell.cells.get(29);
    if (cell == null) {
      try {
        cell = LinkCell.keep(29,
            LinkCell.constant(bootstrapHandle(), MethodHandles.lookup(), "c", double.class,
                -6853200868845409363L, -1900077160),
            null);
      } catch (LinkageError linkageError) {
        cell = LinkCell.keep(29, null, linkageError);
      }
    }
    return ((Double) cell.get()).doubleValue();
  }

  /**
   * Slots 30 and 31 hold the earlier and later counts that let mergeSegments fold two neighbours.
   */
  private static long constant29() {
    LinkCell cell = LinkCell.cells.get(30);
    if (cell == null) {
      try {
        cell = LinkCell.keep(30,
            LinkCell.constant(bootstrapHandle(), MethodHandles.lookup(), "c", long.class,
                2118746324373120820L, 1126381880),
            null);
      } catch (LinkageError linkageError) {
        cell = LinkCell.keep(30, null, linkageError);
      }
    }
    return ((Long) cell.get()).longValue();
  }

  private static long constant30() {
    LinkCell cell = LinkCell.cells.get(31);
    if (cell == null) {
      try {
        cell = LinkCell.keep(31,
            LinkCell.constant(bootstrapHandle(), MethodHandles.lookup(), "d", long.class,
                3858975733349581347L, -1227878941),
            null);
      } catch (LinkageError linkageError) {
        cell = LinkCell.keep(31, null, linkageError);
      }
    }
    return ((Long) cell.get()).longValue();
  }

  /**
   * Slot 32 holds the count that mergeSegments gives a folded window.
   */
  private static long constant31() {
    LinkCell cell = LinkCell.cells.get(32);
    if (cell == null) {
      try {
        cell = LinkCell.keep(32,
            LinkCell.constant(bootstrapHandle(), MethodHandles.lookup(), "a", long.class,
                6379972722051990914L, 1552295364),
            null);
      } catch (LinkageError linkageError) {
        cell = LinkCell.keep(32, null, linkageError);
      }
    }
    return ((Long) cell.get()).longValue();
  }

  // One slot per lazily resolved value; the first stored result (value or error) wins
  private static final class LinkCell {
    /**
     * Thirty-three slots: slot 0 and slots 2 to 32 hold constant0 to constant31, slot 1 holds the
     * bootstrap handle, and null means not yet resolved.
     */
    static final AtomicReferenceArray<LinkCell> cells = new AtomicReferenceArray<>(33);

    final Object value;

    /**
     * When non-null, this error takes precedence over value in get().
     */
    final LinkageError error;

    LinkCell(Object value, LinkageError linkageError) {
      this.value = value;
      this.error = linkageError;
    }

    /**
     * compareAndSet from null lets the first writer win, and reading the slot back returns
     * whichever cell won, so racing threads all see the same value or error.
     */
    static LinkCell keep(int cell, Object value, LinkageError error) {
      cells.compareAndSet(cell, null, new LinkCell(value, error));
      return cells.get(cell);
    }

    /**
     * Rethrows the same stored error instance on each call, so its stack trace is the one from the
     * first failure.
     */
    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * Invokes a bootstrap method and accepts only a CallSite whose target type equals
     * arguments[2]. Anything else raises ClassCastException or WrongMethodTypeException, which the
     * catch wraps in BootstrapMethodError, while Errors pass through unwrapped.
     */
    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        Object made;
        made = bootstrap.invokeWithArguments(arguments);
        if (!(made instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (((CallSite) made).getTarget().type().equals(arguments[2])) {
          return made;
        }
        throw new WrongMethodTypeException();
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    /**
     * Requires a bootstrap with at least two parameters and a Lookup first. Its result passes
     * through an identity handle of type arguments[2], which for a primitive type unboxes it, so a
     * null or wrongly typed result fails. Non-Error failures become BootstrapMethodError, a
     * LinkageError that callers cache.
     */
    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        if (bootstrap.type().parameterCount() >= 2) {
          if (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
            throw new BootstrapMethodError();
          }
          return MethodHandles.identity((Class) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
        }
        throw new BootstrapMethodError();
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    /**
     * Maps a reflective failure to a LinkageError: a LinkageError cause is returned unchanged,
     * otherwise access, missing-method and missing-field cases get their own error, defaulting to
     * IncompatibleClassChangeError. The new error's cause is the original cause when present, else
     * the exception itself.
     */
    static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
      if (reflectiveOperationException.getCause() instanceof LinkageError) {
        return (LinkageError) reflectiveOperationException.getCause();
      }
      LinkageError error = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
      if (reflectiveOperationException instanceof IllegalAccessException) {
        error = new IllegalAccessError(reflectiveOperationException.getMessage());
      }
      if (reflectiveOperationException instanceof NoSuchMethodException) {
        error = new NoSuchMethodError(reflectiveOperationException.getMessage());
      }
      if (reflectiveOperationException instanceof NoSuchFieldException) {
        error = new NoSuchFieldError(reflectiveOperationException.getMessage());
      }
      error.initCause(reflectiveOperationException.getCause() == null
          ? reflectiveOperationException
          : reflectiveOperationException.getCause());
      return error;
    }

    /**
     * Throws any Throwable without a checked-exception declaration, because the cast to T is
     * erased and the object is thrown unchanged; it never returns, and the RuntimeException return
     * type only lets a call stand after a throw.
     */
    static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
      throw (T) throwable;
    }
  }
}

/*
 * SampleRange turns a float interval, multiplied by an integer scale, into integer indices that it
 * feeds to an IndexSink. addMatching steps through every float between start and end by raw bit
 * pattern and adds the index of each scaled value that is close to one of the given targets.
 * addRanges instead finds the Boundary step windows that overlap the scaled interval and passes a
 * first, a last and an optional inner interval to addInterval, which widens, clamps, rounds and
 * wraps each before adding it. Every tuning value comes from a private accessor that resolves it
 * once through a bootstrap method handle and caches the value, or the LinkageError, in a shared
 * 32-slot array.
 */
package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

record SampleRange(float start, float end, int scale) {
	/**
	 * Subtracts the raw bit patterns after widening each to long, so the difference cannot
	 * overflow int, then adds inclusiveOffset; for positive floats adjacent bit patterns are
	 * adjacent floats, so 1.0f and the next float up differ by 1.
	 */
	long stepCount() {
		return (long) Float.floatToRawIntBits(this.end) - (long) Float.floatToRawIntBits(this.start) + inclusiveOffset();
	}

	/**
	 * Walks the raw bit patterns from start up to end, so when start's pattern is greater than
	 * end's the loop body never runs and nothing is added.
	 */
	void addMatching(float[] as, IndexSink rangeBuilder) {
		int i = Float.floatToRawIntBits(this.end);
		int j = Float.floatToRawIntBits(this.start);

		while (j <= i) {
			// The scale is applied in float arithmetic, so the product carries float rounding
			// before MathHelper.toIndex turns it into an index.
			float f = this.scale * Float.intBitsToFloat(j);
			int k = MathHelper.toIndex(f);
			// Indices below zero or at or above indexLimit are skipped before any matching, so the
			// sink only receives indices in that range.
			if (k < 0 || k >= indexLimit()) {
				j++;
			} else {
				// The break stops at the first close target, so one float adds its index at most
				// once; several floats that map to the same index each add it again.
				for (float g : as) {
					if (Angles.isClose(f, g)) {
						rangeBuilder.add(k);
						break;
					}
				}

				j++;
			}
		}
	}

	/**
	 * Reads the Boundary's scale and its tolerance at end, then works in double on the scaled
	 * bounds to find which boundary steps lie within tolerance of the range.
	 */
	void addRanges(Boundary boundary, IndexSink rangeBuilder) {
		double d = this.end;
		double e = boundary.scale();
		double h = slope();
		double f = boundary.tolerance(d);
		// i is an absolute slack built from the ulp of the float just above a scaled copy of end,
		// so it grows with the magnitude of end and covers float rounding there.
		double i = toleranceScale()
			* Math.ulp(Math.nextUp((float) (d * ulpInputScale() * ulpInputFactor())))
			* toleranceFactor();
		// Multiplying in double keeps the scaled bounds free of float rounding and int overflow.
		double j = (double) this.scale * this.start;
		double k = (double) this.scale * this.end;
		// A negative scale, or a start above end, yields j > k; the swap restores j <= k, which
		// the step-index math below relies on.
		if (j > k) {
			if (flowGuard() == 0) {
				while (spinGuard() != 0) {
				}
			}

			double l = k;
			k = j;
			j = l;

			if (skipGuard() == 0) {
				while (loopGuard() != 0) {
				}
			}
		} else {
			while (loopGuard() != 0) {
			}
		}

		// l is the first step whose tolerance window reaches j and m the last that reaches k; with
		// a step of 1, e = 0 and f = 0.1, j = 2.05 and k = 4.5 give l = ceil(1.95) = 2 and m =
		// floor(4.6) = 4.
		double l = Math.ceil((j - e - f) / lowerStep());
		double m = Math.floor((k - e + f) / upperStep());
		// When l exceeds m, no step window meets the range and nothing is added.
		if (l > m) {
			if (flowGuard() == 0) {
				while (flowGuard() != 0) {
				}
			}
		} else {
			// n is the margin for the inner interval: the slope times the tolerance, plus the
			// ulp-based slack.
			double n = h * f + i;
			// o is the centre of the first step, and p and q clip its window [o - f, o + f] to the
			// range [j, k].
			double o = e + upperStep() * l;
			double p = Math.max(j, o - f);
			double q = Math.min(k, o + f);
			if (p > q) {
				if (flowGuard() == 0) {
					while (flowGuard() != 0) {
					}
				}
			} else {
				// Mapping through -h reverses order, so the high end q gives the lower bound; i
				// widens both sides.
				addInterval(rangeBuilder, -h * q - i, -h * p + i, this.scale);
			}

			// The last window is added only when m > l, so a single step is not added twice.
			if (m > l) {
				double lastCenter = e + lastStep() * m;
				double lastLow = Math.max(j, lastCenter - f);
				double lastHigh = Math.min(k, lastCenter + f);
				if (!(lastLow > lastHigh)) {
					addInterval(rangeBuilder, -h * lastHigh - i, -h * lastLow + i, this.scale);
				}
			}

			// Steps strictly between the first and last are covered by one interval from r to sx
			// rather than one per step; min and max handle either order, and n widens both sides.
			if (m - l >= minimumSpan()) {
				if (skipGuard() == 0) {
					while (loopGuard() != 0) {
					}
				}

				double r = -h * (e + lowerStep() * (l + innerOffset()));
				double sx = r + (m - l - innerSpanOffset()) * innerStep();
				addInterval(rangeBuilder, Math.min(r, sx) - n, Math.max(r, sx) + n, this.scale);

				if (spinGuard() != 0) {
					return;
				}
			}

			while (loopGuard() != 0) {
			}
		}
	}

	/**
	 * Widens [d, e] by a base margin plus one relative to each end's magnitude, clamps one side
	 * depending on the sign of the scale i, rounds to whole positions and adds the result as one
	 * range, or two when it runs past the first segment.
	 */
	private static void addInterval(IndexSink rangeBuilder, double d, double e, int i) {
		double lowIn = d;
		double highIn = e;
		// The margins grow with |lowIn| and |highIn|, so intervals far from zero get
		// proportionally wider slack.
		d = lowIn - lowMarginScale() * (lowMarginBase() + Math.abs(lowIn) * lowMarginRelative());
		e = highIn + highMarginScale() * (highMarginBase() + Math.abs(highIn) * highMarginRelative());
		// A negative scale clamps only the lower bound; otherwise only the upper bound is clamped.
		if (i < 0) {
			if (skipGuard() == 0) {
				while (loopGuard() != 0) {
				}
			}

			d = Math.max(d, lowerClamp());

			while (skipGuard() != 0) {
			}
		} else {
			e = Math.min(e, upperClamp());

			if (skipGuard() == 0) {
				while (skipGuard() != 0) {
				}
			}
		}

		// An interval left empty by clamping adds nothing.
		if (d > e) {
			if (flowGuard() == 0) {
				while (skipGuard() != 0) {
				}
			}
		} else if (e - d >= fullRangeSpan()) {
			rangeBuilder.addRange(0, fullRangeLength());
		} else {
			long l;
			// A negative scale rounds both ends down; otherwise both are rounded up.
			if (i < 0) {
				if (loopGuard() == 0) {
					while (flowGuard() != 0) {
					}
				}

				l = (long) Math.floor(d);
			} else {
				l = (long) Math.ceil(d);
			}

			long m;
			if (i < 0) {
				if (spinGuard() == 0) {
					while (flowGuard() != 0) {
					}
				}

				m = (long) Math.floor(e);
			} else {
				m = (long) Math.ceil(e);
			}

			// floorMod keeps the start non-negative even when l is negative; with a modulus of 10,
			// l = -3 gives n = 7.
			long n = Math.floorMod(l, wrapModulus());
			// o extends n by the rounded width m - l plus inclusiveOffset, the same term stepCount
			// adds to a bit-pattern difference.
			long o = n + (m - l) + inclusiveOffset();
			// The first range ends at o or firstSegmentLimit, whichever is smaller, so it never
			// passes that limit.
			rangeBuilder.addRange((int) n, (int) Math.min(o, firstSegmentLimit()));
			// Once o passes wrapThreshold, the part beyond firstSegmentLimit is added again from
			// 0, so an interval that runs off the end continues at the start.
			if (o > wrapThreshold()) {
				if (flowGuard() == 0) {
					while (loopGuard() != 0) {
					}
				}

				rangeBuilder.addRange(0, (int) (o - firstSegmentLimit()));
			}
		}
	}

	// Constants are decoded lazily through ConstantDecoder and cached in ConstantLinkage cells.
	private static long inclusiveOffset() {
		// Reads the cached cell first; only an empty cell triggers a call to the bootstrap handle.
		ConstantLinkage linked = ConstantLinkage.cells.get(0);
		if (linked == null) {
			try {
				// keep stores with compareAndSet, so when threads race only the first stored
				// result survives and every caller returns that one.
				linked = ConstantLinkage.keep(0,
						ConstantLinkage.constant(bootstrap(), MethodHandles.lookup(), "a", long.class, -6616016572317957968L,
						-784855029), null);
			} catch (LinkageError error) {
				// A failure is cached as well, so every later call rethrows the same error instead
				// of retrying.
				linked = ConstantLinkage.keep(0, null, error);
			}
		}
		return (long) linked.get();
	}

	/**
	 * Looks up the static ConstantDecoder method once and caches the handle in cell 1, which every
	 * constant accessor shares; reflective failures are turned into LinkageErrors by failure so
	 * that the cache holds only that error type.
	 */
	private static MethodHandle bootstrap() {
		ConstantLinkage linked = ConstantLinkage.cells.get(1);
		if (linked == null) {
			try {
				linked = ConstantLinkage.keep(1, MethodHandles.lookup().findStatic(ConstantDecoder.class, "a", bootstrapType()), null);
			} catch (ReflectiveOperationException error) {
				linked = ConstantLinkage.keep(1, null, ConstantLinkage.failure(error));
			} catch (LinkageError error) {
				linked = ConstantLinkage.keep(1, null, error);
			}
		}
		return (MethodHandle) linked.get();
	}

	private static MethodType bootstrapType() {
		// Matches the argument list that constant passes to the handle: a Lookup, a name, a result
		// type, a long and an int, returning Object.
		Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class};
		return MethodType.methodType(Object.class, parameters);
	}

	/**
	 * indexLimit is the exclusive upper bound that addMatching checks before it adds an index.
	 */
	private static int indexLimit() {
		ConstantLinkage linked = ConstantLinkage.cells.get(2);
		if (linked == null) {
			try {
				linked = ConstantLinkage.keep(2,
						ConstantLinkage.constant(bootstrap(), MethodHandles.lookup(), "b", int.class, -892532555766669905L,
						-115185013), null);
			} catch (LinkageError error) {
				linked = ConstantLinkage.keep(2, null, error);
			}
		}
		return (int) linked.get();
	}

	/**
	 * slope is h in addRanges, where it is negated to map step positions onto sink positions.
	 */
	private static double slope() {
		ConstantLinkage linked = ConstantLinkage.cells.get(3);
		if (linked == null) {
			try {
				linked = ConstantLinkage.keep(3,
						ConstantLinkage.constant(bootstrap(), MethodHandles.lookup(), "c", double.class, -5809692883822724331L,
						-792957840), null);
			} catch (LinkageError error) {
				linked = ConstantLinkage.keep(3, null, error);
			}
		}
		return (double) linked.get();
	}

	private static double toleranceScale() {
		ConstantLinkage linked = ConstantLinkage.cells.get(4);
		if (linked == null) {
			try {
				linked = ConstantLinkage.keep(4,
						ConstantLinkage.constant(bootstrap(), MethodHandles.lookup(), "d", double.class, -6211276134463802314L,
						1088924832), null);
			} catch (LinkageError error) {
				linked = ConstantLinkage.keep(4, null, error);
			}
		}
		return (double) linked.get();
	}

	private static double ulpInputScale() {
		ConstantLinkage linked = ConstantLinkage.cells.get(5);
		if (linked == null) {
			try {
				linked = ConstantLinkage.keep(5,
						ConstantLinkage.constant(bootstrap(), MethodHandles.lookup(), "a", double.class, -8538064129948041444L,
						1077732903), null);
			} catch (LinkageError error) {
				linked = ConstantLinkage.keep(5, null, error);
			}
		}
		return (double) linked.get();
	}

	private static double ulpInputFactor() {
		ConstantLinkage linked = ConstantLinkage.cells.get(6);
		if (linked == null) {
			try {
				linked = ConstantLinkage.keep(6,
						ConstantLinkage.constant(bootstrap(), MethodHandles.lookup(), "b", double.class, -6139383812335184495L,
						1571808228), null);
			} catch (LinkageError error) {
				linked = ConstantLinkage.keep(6, null, error);
			}
		}
		return (double) linked.get();
	}

	private static double toleranceFactor() {
		ConstantLinkage linked = ConstantLinkage.cells.get(7);
		if (linked == null) {
			try {
				linked = ConstantLinkage.keep(7,
						ConstantLinkage.constant(bootstrap(), MethodHandles.lookup(), "c", double.class, 6482513648114786133L,
						71012263), null);
			} catch (LinkageError error) {
				linked = ConstantLinkage.keep(7, null, error);
			}
		}
		return (double) linked.get();
	}

	private static int flowGuard() {
		ConstantLinkage linked = ConstantLinkage.cells.get(8);
		if (linked == null) {
			try {
				linked = ConstantLinkage.keep(8,
						ConstantLinkage.constant(bootstrap(), MethodHandles.lookup(), "d", int.class, 3724626910787062968L,
						1923945610), null);
			} catch (LinkageError error) {
				linked = ConstantLinkage.keep(8, null, error);
			}
		}
		return (int) linked.get();
	}

	private static int spinGuard() {
		ConstantLinkage linked = ConstantLinkage.cells.get(9);
		if (linked == null) {
			try {
				linked = ConstantLinkage.keep(9,
						ConstantLinkage.constant(bootstrap(), MethodHandles.lookup(), "b", int.class, 3257929913710149170L,
						-818168091), null);
			} catch (LinkageError error) {
				linked = ConstantLinkage.keep(9, null, error);
			}
		}
		return (int) linked.get();
	}

	private static int skipGuard() {
		ConstantLinkage linked = ConstantLinkage.cells.get(10);
		if (linked == null) {
			try {
				linked = ConstantLinkage.keep(10,
						ConstantLinkage.constant(bootstrap(), MethodHandles.lookup(), "c", int.class, -4018777773660631731L,
						-1655535334), null);
			} catch (LinkageError error) {
				linked = ConstantLinkage.keep(10, null, error);
			}
		}
		return (int) linked.get();
	}

	private static int loopGuard() {
		ConstantLinkage linked = ConstantLinkage.cells.get(11);
		if (linked == null) {
			try {
				linked = ConstantLinkage.keep(11,
						ConstantLinkage.constant(bootstrap(), MethodHandles.lookup(), "a", int.class, -9177770326926142083L,
						992333523), null);
			} catch (LinkageError error) {
				linked = ConstantLinkage.keep(11, null, error);
			}
		}
		return (int) linked.get();
	}

	private static double lowerStep() {
		ConstantLinkage linked = ConstantLinkage.cells.get(12);
		if (linked == null) {
			try {
				linked = ConstantLinkage.keep(12,
						ConstantLinkage.constant(bootstrap(), MethodHandles.lookup(), "b", double.class, -1211056608089679759L,
						38517468), null);
			} catch (LinkageError error) {
				linked = ConstantLinkage.keep(12, null, error);
			}
		}
		return (double) linked.get();
	}

	private static double upperStep() {
		ConstantLinkage linked = ConstantLinkage.cells.get(13);
		if (linked == null) {
			try {
				linked = ConstantLinkage.keep(13,
						ConstantLinkage.constant(bootstrap(), MethodHandles.lookup(), "c", double.class, 1078009630381178443L,
						1392860638), null);
			} catch (LinkageError error) {
				linked = ConstantLinkage.keep(13, null, error);
			}
		}
		return (double) linked.get();
	}

	private static double lastStep() {
		ConstantLinkage linked = ConstantLinkage.cells.get(14);
		if (linked == null) {
			try {
				linked = ConstantLinkage.keep(14,
						ConstantLinkage.constant(bootstrap(), MethodHandles.lookup(), "a", double.class, -54957861435740889L,
						937397260), null);
			} catch (LinkageError error) {
				linked = ConstantLinkage.keep(14, null, error);
			}
		}
		return (double) linked.get();
	}

	private static double minimumSpan() {
		ConstantLinkage linked = ConstantLinkage.cells.get(15);
		if (linked == null) {
			try {
				linked = ConstantLinkage.keep(15,
						ConstantLinkage.constant(bootstrap(), MethodHandles.lookup(), "b", double.class, 2392882079854937138L,
						-2101225561), null);
			} catch (LinkageError error) {
				linked = ConstantLinkage.keep(15, null, error);
			}
		}
		return (double) linked.get();
	}

	private static double innerOffset() {
		ConstantLinkage linked = ConstantLinkage.cells.get(16);
		if (linked == null) {
			try {
				linked = ConstantLinkage.keep(16,
						ConstantLinkage.constant(bootstrap(), MethodHandles.lookup(), "c", double.class, -5388629103288468588L,
						-918598047), null);
			} catch (LinkageError error) {
				linked = ConstantLinkage.keep(16, null, error);
			}
		}
		return (double) linked.get();
	}

	private static double innerSpanOffset() {
		ConstantLinkage linked = ConstantLinkage.cells.get(17);
		if (linked == null) {
			try {
				linked = ConstantLinkage.keep(17,
						ConstantLinkage.constant(bootstrap(), MethodHandles.lookup(), "d", double.class, 2668278138438269L,
						-331748652), null);
			} catch (LinkageError error) {
				linked = ConstantLinkage.keep(17, null, error);
			}
		}
		return (double) linked.get();
	}

	private static double innerStep() {
		ConstantLinkage linked = ConstantLinkage.cells.get(18);
		if (linked == null) {
			try {
				linked = ConstantLinkage.keep(18,
						ConstantLinkage.constant(bootstrap(), MethodHandles.lookup(), "a", double.class, -363224616004103369L,
						208087391), null);
			} catch (LinkageError error) {
				linked = ConstantLinkage.keep(18, null, error);
			}
		}
		return (double) linked.get();
	}

	private static double lowMarginScale() {
		ConstantLinkage linked = ConstantLinkage.cells.get(19);
		if (linked == null) {
			try {
				linked = ConstantLinkage.keep(19,
						ConstantLinkage.constant(bootstrap(), MethodHandles.lookup(), "a", double.class, -9120109039118757935L,
						829325956), null);
			} catch (LinkageError error) {
				linked = ConstantLinkage.keep(19, null, error);
			}
		}
		return (double) linked.get();
	}

	private static double lowMarginBase() {
		ConstantLinkage linked = ConstantLinkage.cells.get(20);
		if (linked == null) {
			try {
				linked = ConstantLinkage.keep(20,
						ConstantLinkage.constant(bootstrap(), MethodHandles.lookup(), "b", double.class, -1577043941650585647L,
						1434530410), null);
			} catch (LinkageError error) {
				linked = ConstantLinkage.keep(20, null, error);
			}
		}
		return (double) linked.get();
	}

	private static double lowMarginRelative() {
		ConstantLinkage linked = ConstantLinkage.cells.get(21);
		if (linked == null) {
			try {
				linked = ConstantLinkage.keep(21,
						ConstantLinkage.constant(bootstrap(), MethodHandles.lookup(), "c", double.class, 6809204412177596929L,
						-1042702459), null);
			} catch (LinkageError error) {
				linked = ConstantLinkage.keep(21, null, error);
			}
		}
		return (double) linked.get();
	}

	private static double highMarginScale() {
		ConstantLinkage linked = ConstantLinkage.cells.get(22);
		if (linked == null) {
			try {
				linked = ConstantLinkage.keep(22,
						ConstantLinkage.constant(bootstrap(), MethodHandles.lookup(), "d", double.class, -8654453331610196245L,
						1403014576), null);
			} catch (LinkageError error) {
				linked = ConstantLinkage.keep(22, null, error);
			}
		}
		return (double) linked.get();
	}

	private static double highMarginBase() {
		ConstantLinkage linked = ConstantLinkage.cells.get(23);
		if (linked == null) {
			try {
				linked = ConstantLinkage.keep(23,
						ConstantLinkage.constant(bootstrap(), MethodHandles.lookup(), "a", double.class, 4658403664131806449L,
						1740514580), null);
			} catch (LinkageError error) {
				linked = ConstantLinkage.keep(23, null, error);
			}
		}
		return (double) linked.get();
	}

	private static double highMarginRelative() {
		ConstantLinkage linked = ConstantLinkage.cells.get(24);
		if (linked == null) {
			try {
				linked = ConstantLinkage.keep(24,
						ConstantLinkage.constant(bootstrap(), MethodHandles.lookup(), "b", double.class, 8680206718890986002L,
						-967867373), null);
			} catch (LinkageError error) {
				linked = ConstantLinkage.keep(24, null, error);
			}
		}
		return (double) linked.get();
	}

	private static double lowerClamp() {
		ConstantLinkage linked = ConstantLinkage.cells.get(25);
		if (linked == null) {
			try {
				linked = ConstantLinkage.keep(25,
						ConstantLinkage.constant(bootstrap(), MethodHandles.lookup(), "b", double.class, -7620439851036978240L,
						2027790045), null);
			} catch (LinkageError error) {
				linked = ConstantLinkage.keep(25, null, error);
			}
		}
		return (double) linked.get();
	}

	private static double upperClamp() {
		ConstantLinkage linked = ConstantLinkage.cells.get(26);
		if (linked == null) {
			try {
				linked = ConstantLinkage.keep(26,
						ConstantLinkage.constant(bootstrap(), MethodHandles.lookup(), "b", double.class, 4206637552313480223L,
						213103015), null);
			} catch (LinkageError error) {
				linked = ConstantLinkage.keep(26, null, error);
			}
		}
		return (double) linked.get();
	}

	private static double fullRangeSpan() {
		ConstantLinkage linked = ConstantLinkage.cells.get(27);
		if (linked == null) {
			try {
				linked = ConstantLinkage.keep(27,
						ConstantLinkage.constant(bootstrap(), MethodHandles.lookup(), "c", double.class, 451141978172013745L,
						-29451465), null);
			} catch (LinkageError error) {
				linked = ConstantLinkage.keep(27, null, error);
			}
		}
		return (double) linked.get();
	}

	private static int fullRangeLength() {
		ConstantLinkage linked = ConstantLinkage.cells.get(28);
		if (linked == null) {
			try {
				linked = ConstantLinkage.keep(28,
						ConstantLinkage.constant(bootstrap(), MethodHandles.lookup(), "a", int.class, 7796223837350590486L,
						-1012915578), null);
			} catch (LinkageError error) {
				linked = ConstantLinkage.keep(28, null, error);
			}
		}
		return (int) linked.get();
	}

	/**
	 * wrapModulus is the divisor that addInterval uses to bring a rounded start into range with
	 * floorMod.
	 */
	private static long wrapModulus() {
		ConstantLinkage linked = ConstantLinkage.cells.get(29);
		if (linked == null) {
			try {
				linked = ConstantLinkage.keep(29,
						ConstantLinkage.constant(bootstrap(), MethodHandles.lookup(), "d", long.class, 177355386496756268L,
						-877868190), null);
			} catch (LinkageError error) {
				linked = ConstantLinkage.keep(29, null, error);
			}
		}
		return (long) linked.get();
	}

	/**
	 * firstSegmentLimit caps the first range in addInterval and is subtracted from o to size the
	 * wrapped range.
	 */
	private static long firstSegmentLimit() {
		ConstantLinkage linked = ConstantLinkage.cells.get(30);
		if (linked == null) {
			try {
				linked = ConstantLinkage.keep(30,
						ConstantLinkage.constant(bootstrap(), MethodHandles.lookup(), "b", long.class, 5749918897306378470L,
						1892326165), null);
			} catch (LinkageError error) {
				linked = ConstantLinkage.keep(30, null, error);
			}
		}
		return (long) linked.get();
	}

	/**
	 * wrapThreshold is a double compared against the long end o to decide whether a second range
	 * starting at 0 is added.
	 */
	private static double wrapThreshold() {
		ConstantLinkage linked = ConstantLinkage.cells.get(31);
		if (linked == null) {
			try {
				linked = ConstantLinkage.keep(31,
						ConstantLinkage.constant(bootstrap(), MethodHandles.lookup(), "c", double.class, 31915823162498807L,
						2144278419), null);
			} catch (LinkageError error) {
				linked = ConstantLinkage.keep(31, null, error);
			}
		}
		return (double) linked.get();
	}

	private static final class ConstantLinkage {
		/**
		 * Each of the 32 slots is owned by one accessor; slot 1 holds the bootstrap handle and the
		 * others hold constants or their errors.
		 */
		static final AtomicReferenceArray<ConstantLinkage> cells = new AtomicReferenceArray<>(32);
		final Object value;
		final LinkageError error;

		ConstantLinkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		/**
		 * The first stored result wins; a later keep for the same cell leaves it unchanged and
		 * returns what is already there.
		 */
		static ConstantLinkage keep(int cell, Object value, LinkageError error) {
			cells.compareAndSet(cell, null, new ConstantLinkage(value, error));
			return cells.get(cell);
		}

		/**
		 * A cached failure is rethrown on every call, so a constant that failed once keeps failing
		 * the same way.
		 */
		Object get() {
			if (this.error != null) {
				throw this.error;
			} else {
				return this.value;
			}
		}

		/**
		 * Invokes the bootstrap and requires a CallSite whose target type equals arguments[2];
		 * Errors pass through unchanged and any other Throwable is wrapped in a
		 * BootstrapMethodError.
		 */
		static Object site(MethodHandle bootstrap, Object... arguments) {
			try {
				Object made = bootstrap.invokeWithArguments(arguments);
				if (!(made instanceof CallSite)) {
					throw new ClassCastException();
				} else if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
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
				// Only a bootstrap taking at least two parameters, the first a Lookup, is invoked;
				// any other shape fails with BootstrapMethodError.
				if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
					// Passing the result through an identity handle for the requested type
					// arguments[2] converts it to that type, unboxing for a primitive; a mismatch
					// throws ClassCastException, which is wrapped below.
					return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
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
		 * Returns the cause directly when it is already a LinkageError; otherwise it builds the
		 * matching error subclass, and later checks override earlier ones, with
		 * IncompatibleClassChangeError as the default.
		 */
		static LinkageError failure(ReflectiveOperationException thrown) {
			if (thrown.getCause() instanceof LinkageError) {
				return (LinkageError) thrown.getCause();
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

				// The new error keeps the original cause, or the exception itself when there is
				// none.
				error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
				return error;
			}
		}

		/**
		 * Rethrows any Throwable without declaring it, because the cast to T is erased; the
		 * RuntimeException return type lets a caller write throw pass(t).
		 */
		static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
			throw (T) thrown;
		}
	}
}

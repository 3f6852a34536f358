/*
 * Represents an immutable set of ints as a flat array of sorted, disjoint half-open ranges, with
 * the element count summed once at construction. Membership and neighbour queries share one binary
 * search that finds the last range starting at or below a value, then read that range or the next
 * one. get2 and intersect walk the ranges linearly and report their work to an optional
 * StepCounter, and intersect builds its result through IndexSink. Sentinel return values, the
 * universe bound and the pieces of toString's text come from lazily resolved constants held in the
 * Linkage cells. Each cell stores one result, or the error its resolution raised, and that result
 * is reused.
 */
package app.epsilon;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * An immutable, sorted set of integers represented as disjoint
 * half-open intervals {@code [start, end)}.
 *
 * <p>{@link #intersect} and {@link #get2} charge Bw via a {@link StepCounter}
 * parameter, which may be {@code null}.
 */
public final class IndexRangeSet {
	public static final IndexRangeSet EMPTY = new IndexRangeSet(new int[0]);
	/** Singleton for the universal range. */
	public static final IndexRangeSet UNIVERSE = new IndexRangeSet(new int[]{0, universeEnd()});

	// [start_0, end_0, start_1, end_1, …] as half-open ranges in ascending order.
	final int[] ranges;
	/**
	 * Total element count, the sum of end minus start over all ranges; for example, {2,5,8,10}
	 * gives 3 + 2 = 5.
	 */
	private final int cardinality;

	private IndexRangeSet(int[] ranges) {
		this.ranges = ranges;
		int c = 0;
		for (int i = 0; i < ranges.length; i += 2) c += ranges[i + 1] - ranges[i];
		this.cardinality = c;
	}

	public static IndexRangeSet range(int start, int end) {
		// Empty or inverted bounds, such as range(5, 5) or range(7, 3), return the shared EMPTY
		// instance instead of a new object.
		if (start >= end) return EMPTY;
		return new IndexRangeSet(new int[]{start, end});
	}

	public int size() { return cardinality; }
	public boolean isEmpty() { return cardinality == 0; }

	public boolean contains(int value) {
		var set = this;
		// Find the last range whose start is ≤ value.
		int lo = 0, hi = set.ranges.length / 2 - 1, idx = -1;
		// hi starts at the last range index, so an empty set skips the loop and leaves idx at -1.
		while (lo <= hi) {
			int mid = (lo + hi) >>> 1;
			if (set.ranges[2 * mid] <= value) {
				idx = mid;
				lo = mid + 1;
			} else {
				hi = mid - 1;
			}
		}
		// With ranges {2,5,8,10}, value 9 lands on range 1 and 9 < 10, so it is true. Value 6
		// lands on range 0 but 6 ≥ 5, so it falls in the gap and is false. Value 1 leaves idx at
		// -1.
		return idx >= 0 && value < ranges[2 * idx + 1];
	}

	/** Smallest element {@code ≥ value}, or a fixed sentinel if none. */
	public int ceiling(int value) {
		var set = this;
		// Same search as contains: idx ends as the last range whose start is ≤ value, or -1.
		int lo = 0, hi = set.ranges.length / 2 - 1, idx = -1;
		while (lo <= hi) {
			int mid = (lo + hi) >>> 1;
			if (set.ranges[2 * mid] <= value) {
				idx = mid;
				lo = mid + 1;
			} else {
				hi = mid - 1;
			}
		}
		// A value already inside range idx is its own ceiling.
		if (idx >= 0 && value < ranges[2 * idx + 1]) return value;
		// Otherwise the answer is the start of the following range; ceiling(6) on {2,5,8,10} gives
		// 8. An idx of -1 picks range 0. Past the last range, as for ceiling(12), the sentinel is
		// returned.
		var r = 2 * (idx + 1) < ranges.length ? ranges[2 * (idx + 1)] : missingCeiling();
		return r;
	}

	/** Largest element {@code ≤ value}, or a fixed sentinel if none. */
	public int floor(int value) {
		var set = this;
		int lo = 0, hi = set.ranges.length / 2 - 1, idx = -1;
		while (lo <= hi) {
			int mid = (lo + hi) >>> 1;
			if (set.ranges[2 * mid] <= value) {
				idx = mid;
				lo = mid + 1;
			} else {
				hi = mid - 1;
			}
		}
		// No range starts at or below value, as for floor(1) on {2,5,8,10}, so no element
		// qualifies.
		if (idx < 0) {
			var r = missingFloor();
			return r;
		}
		// Inside the range the value itself is the floor; in the gap after it, the range's last
		// element end - 1 is. For example, floor(6) gives min(6, 4) = 4.
		var r = Math.min(value, ranges[2 * idx + 1] - 1);
		return r;
	}

	/** Upper bound (exclusive) of the range containing {@code value}. Undefined if {@code value} isn't in the set. */
	public int endOf(int value) {
		var set = this;
		int lo = 0, hi = set.ranges.length / 2 - 1, idx = -1;
		while (lo <= hi) {
			int mid = (lo + hi) >>> 1;
			if (set.ranges[2 * mid] <= value) {
				idx = mid;
				lo = mid + 1;
			} else {
				hi = mid - 1;
			}
		}
		// Reads the end of range idx without checking containment, so a value in a gap gets the
		// end of the range before that gap.
		return ranges[2 * idx + 1];
	}

	/** Lower bound of the range containing {@code value}. Undefined if {@code value} isn't in the set. */
	public int startOf(int value) {
		var set = this;
		int lo = 0, hi = set.ranges.length / 2 - 1, idx = -1;
		while (lo <= hi) {
			int mid = (lo + hi) >>> 1;
			if (set.ranges[2 * mid] <= value) {
				idx = mid;
				lo = mid + 1;
			} else {
				hi = mid - 1;
			}
		}
		// A value in a gap gets the start of the range before that gap.
		return ranges[2 * idx];
	}

	/** A fixed sentinel if empty. */
	public int first() {
		// An empty set has no element, so the sentinel is returned instead of reading ranges[0].
		return ranges.length == 0 ? emptyFirst() : ranges[0];
	}

	/** Returns the {@code k}-th element (0-indexed) of the set. Charges one Bw per range scanned. */
	public int get2(int k, StepCounter counters) {
		for (int i = 0; i < ranges.length; i += 2) {
			var r = ranges[i + 1] - ranges[i];
			// k is reduced by each skipped range's length until it fits. With {2,5,8,10} and k =
			// 4, range 0 (length 3) leaves k = 1, which fits range 1 and gives 8 + 1 = 9.
			if (k < r) {
				// The charge is the number of ranges visited, 2 in that example.
				tick(counters, i / 2 + 1);
				return ranges[i] + k;
			} else {
				k -= r;
			}
		}
		// Reached when k was at least size(); nothing is charged on this path.
		throw new IndexOutOfBoundsException(k);
	}

	/** The number of disjoint ranges in this set. */
	public int rangeCount() { return ranges.length / 2; }

	/** Lower bound (inclusive) of the {@code i}-th range. */
	public int startAt(int i) { return ranges[2 * i]; }

	/** Upper bound (exclusive) of the {@code i}-th range. */
	public int endAt(int i) { return ranges[2 * i + 1]; }

	public IndexRangeSet intersect(IndexRangeSet other, StepCounter counters) {
		// Charges the combined range count of both sets up front, before the merge runs.
		tick(counters, ranges.length / 2 + other.ranges.length / 2);
		var b = new IndexSink();
		int i = 0, j = 0;
		// Two-pointer merge over both sorted range lists; each step emits the overlap of the
		// current pair when that overlap is non-empty.
		while (i < ranges.length && j < other.ranges.length) {
			var s = Math.max(ranges[i], other.ranges[j]);
			var e = Math.min(ranges[i + 1], other.ranges[j + 1]);
			if (s < e) b.addRange(s, e);
			// Advances whichever range ends first, because it cannot overlap any later range of
			// the other set; on equal ends j moves. {2,5,8,10} ∩ {4,9} emits [4,5), moves i, emits
			// [8,9), then moves j and stops.
			if (ranges[i + 1] < other.ranges[j + 1]) i += 2;
			else j += 2;
		}
		// counters is passed on so the build step can charge its own work.
		return b.build(counters);
	}

	private static void tick(StepCounter counters, int n) {
		// A null counter makes charging a no-op.
		if (counters != null) counters.addBw(n);
	}

	/** Wraps a canonical ranges array, recovering the {@link #UNIVERSE} singleton when applicable. */
	static IndexRangeSet wrap(int[] r) {
		// An array equal to UNIVERSE's ranges returns the singleton itself, so a result covering
		// the universe is the same object as UNIVERSE.
		return Arrays.equals(r, UNIVERSE.ranges) ? UNIVERSE : new IndexRangeSet(r);
	}

	@Override public boolean equals(Object o) {
		// Sets are equal exactly when their flat range arrays match element by element, which
		// keeps this consistent with hashCode.
		return this == o || (o instanceof IndexRangeSet s && Arrays.equals(ranges, s.ranges));
	}

	@Override public int hashCode() {
		return Arrays.hashCode(ranges);
	}

	@Override public String toString() {
		// Output starts with the opening text, the element count and a separator, followed by one
		// entry per range.
		var sb = new StringBuilder(openingText()).append(cardinality).append((char) sizeSeparator());
		for (int i = 0; i < ranges.length; i += 2) {
			sb.append((char) rangePrefix()).append(ranges[i]);
			// Ranges with more than one element also print their inclusive last element after a
			// dash. [3,7) prints 3 and 6, while [3,4) prints only 3.
			if (ranges[i + 1] > ranges[i] + 1) sb.append((char) rangeDash()).append(ranges[i + 1] - 1);
		}
		return sb.append((char) closingMark()).toString();
	}

	// Encoded constants, decoded once through ConstantDecoder and cached.

	private static int universeEnd() {
		// Cell 2 holds the universe's exclusive upper bound; on a miss it is resolved through the
		// long-key bootstrap and stored.
		Linkage linked = Linkage.cells.get(2);
		if (linked == null) {
			try {
				linked = Linkage.keep(2,
						Linkage.constant(longKeyBootstrap(), MethodHandles.lookup(), "b", int.class, -4103709596573930120L,
								1162848776), null);
			} catch (LinkageError error) {
				// A failed resolution is stored too, so later calls rethrow the same error instead
				// of retrying.
				linked = Linkage.keep(2, null, error);
			}
		}
		return (int) linked.get();
	}

	private static MethodHandle longKeyBootstrap() {
		Linkage linked = Linkage.cells.get(1);
		if (linked == null) {
			try {
				// Looks up static method a on ConstantDecoder with the long-key signature; the
				// handle is cached in cell 1 and shared by every int constant here.
				linked = Linkage.keep(1, MethodHandles.lookup().findStatic(ConstantDecoder.class, "a", longKeyBootstrapType()), null);
			} catch (ReflectiveOperationException error) {
				// Reflective failures are converted to a LinkageError so they fit the cached error
				// slot.
				linked = Linkage.keep(1, null, Linkage.failure(error));
			} catch (LinkageError error) {
				linked = Linkage.keep(1, null, error);
			}
		}
		return (MethodHandle) linked.get();
	}

	private static MethodType longKeyBootstrapType() {
		// Matches what constant passes: lookup, name, target class, a long key and an int.
		Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class};
		return MethodType.methodType(Object.class, parameters);
	}

	private static int missingCeiling() {
		// Cell 10 holds what ceiling returns when no element is at or above the value.
		Linkage linked = Linkage.cells.get(10);
		if (linked == null) {
			try {
				linked = Linkage.keep(10,
						Linkage.constant(longKeyBootstrap(), MethodHandles.lookup(), "c", int.class, -8078445174824490536L,
								1504267695), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(10, null, error);
			}
		}
		return (int) linked.get();
	}

	private static int missingFloor() {
		// Cell 11 holds what floor returns when no element is at or below the value.
		Linkage linked = Linkage.cells.get(11);
		if (linked == null) {
			try {
				linked = Linkage.keep(11,
						Linkage.constant(longKeyBootstrap(), MethodHandles.lookup(), "b", int.class, 7252476962454916740L,
								-2055665033), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(11, null, error);
			}
		}
		return (int) linked.get();
	}

	private static int emptyFirst() {
		// Cell 12 holds what first returns for an empty set.
		Linkage linked = Linkage.cells.get(12);
		if (linked == null) {
			try {
				linked = Linkage.keep(12,
						Linkage.constant(longKeyBootstrap(), MethodHandles.lookup(), "a", int.class, -6164263685320695740L,
								1726599462), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(12, null, error);
			}
		}
		return (int) linked.get();
	}

	private static int sizeSeparator() {
		// Cell 13 holds the character code printed after the element count.
		Linkage linked = Linkage.cells.get(13);
		if (linked == null) {
			try {
				linked = Linkage.keep(13,
						Linkage.constant(longKeyBootstrap(), MethodHandles.lookup(), "a", int.class, 6974657171115810279L,
								-80315277), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(13, null, error);
			}
		}
		return (int) linked.get();
	}

	private static String openingText() {
		// Cell 14 holds the opening text, resolved through the string-key bootstrap.
		Linkage linked = Linkage.cells.get(14);
		if (linked == null) {
			try {
				linked = Linkage.keep(14,
						Linkage.constant(stringKeyBootstrap(), MethodHandles.lookup(), "d", String.class, "]{2b(FB7", 1194723302),
						null);
			} catch (LinkageError error) {
				linked = Linkage.keep(14, null, error);
			}
		}
		return (String) linked.get();
	}

	private static MethodHandle stringKeyBootstrap() {
		Linkage linked = Linkage.cells.get(15);
		if (linked == null) {
			try {
				// Same lookup as longKeyBootstrap but with a String key, cached in cell 15.
				linked = Linkage.keep(15, MethodHandles.lookup().findStatic(ConstantDecoder.class, "a", stringKeyBootstrapType()), null);
			} catch (ReflectiveOperationException error) {
				linked = Linkage.keep(15, null, Linkage.failure(error));
			} catch (LinkageError error) {
				linked = Linkage.keep(15, null, error);
			}
		}
		return (MethodHandle) linked.get();
	}

	private static MethodType stringKeyBootstrapType() {
		Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, String.class, int.class};
		return MethodType.methodType(String.class, parameters);
	}

	private static int rangePrefix() {
		Linkage linked = Linkage.cells.get(16);
		if (linked == null) {
			try {
				linked = Linkage.keep(16,
						Linkage.constant(longKeyBootstrap(), MethodHandles.lookup(), "d", int.class, -6772145985296362163L,
								-1095394394), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(16, null, error);
			}
		}
		return (int) linked.get();
	}

	private static int rangeDash() {
		Linkage linked = Linkage.cells.get(17);
		if (linked == null) {
			try {
				linked = Linkage.keep(17,
						Linkage.constant(longKeyBootstrap(), MethodHandles.lookup(), "b", int.class, -7637167598692029529L,
								333462604), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(17, null, error);
			}
		}
		return (int) linked.get();
	}

	private static int closingMark() {
		Linkage linked = Linkage.cells.get(18);
		if (linked == null) {
			try {
				linked = Linkage.keep(18,
						Linkage.constant(longKeyBootstrap(), MethodHandles.lookup(), "c", int.class, 6901486960171972023L,
								1471406323), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(18, null, error);
			}
		}
		return (int) linked.get();
	}

	/** Caches each resolved constant, or the error its resolution raised, in a fixed cell. */
	private static final class Linkage {
		/**
		 * Sized 19 so that the highest cell in use, 18, fits; a null cell means not yet resolved.
		 */
		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(19);
		final Object value;
		final LinkageError error;

		Linkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static Linkage keep(int cell, Object value, LinkageError error) {
			// compareAndSet keeps the first stored result, and a thread that loses the race
			// returns the winner's entry, so every caller sees one result per cell.
			cells.compareAndSet(cell, null, new Linkage(value, error));
			return cells.get(cell);
		}

		Object get() {
			if (error != null) {
				// Rethrows the same cached error object on every call.
				throw error;
			}
			return value;
		}

		static Object constant(MethodHandle bootstrap, Object... arguments) {
			try {
				// Rejects a handle whose first parameter is not a Lookup, the shape required of a
				// bootstrap method.
				if (bootstrap.type().parameterCount() < 2
						|| bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				// arguments[2] is the target class, and the identity handle of that type converts
				// the bootstrap's result to it.
				return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
			} catch (Error error) {
				// Errors propagate as they are, so one that is not a LinkageError is not cached by
				// the callers.
				throw error;
			} catch (Throwable thrown) {
				// Any other throwable becomes a BootstrapMethodError, which is a LinkageError, so
				// the callers' catch blocks can cache it.
				throw new BootstrapMethodError(thrown);
			}
		}

		static LinkageError failure(ReflectiveOperationException thrown) {
			// A cause that is already a LinkageError is reused directly.
			if (thrown.getCause() instanceof LinkageError) {
				return (LinkageError) thrown.getCause();
			}
			// Picks the matching LinkageError subtype for each exception type, defaulting to
			// IncompatibleClassChangeError.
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
			// The cause is the underlying cause when there is one, else the reflective exception
			// itself.
			error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
			return error;
		}
	}
}

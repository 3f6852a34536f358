/*
 * Holds a set of 3D points, each with a float weight, in a SampleTree, and answers point,
 * bounding-box and weight min/max queries over index ranges. Transforms are not applied at once:
 * each transform() returns a new set that carries a list of pending transforms, and the list is
 * applied on first use and cached in mergedPoints. merge() joins two sets, sorting by weight and
 * then by coordinates, drops exact duplicates, and tags the result with the distinct weights. Work
 * is charged to an optional StepCounter. Several numeric constants are resolved lazily through a
 * bootstrap method handle and cached per slot in ConstantCell.
 */
package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReferenceArray;

public final class SortedPointSet implements Series {

	/**
	 * Tree before any pending transform is applied; end() and first() report its length.
	 */
	private final SampleTree points;
	private final long limit;
	/**
	 * Transforms not yet applied to points, in the order they were added.
	 */
	private final List extraPoints;
	/**
	 * Lazily filled result of applying extraPoints to points; stays null while extraPoints is
	 * empty.
	 */
	private SampleTree mergedPoints;
	/**
	 * One weight per point, at the same index as its coordinates; null exactly when tag is null,
	 * as the constructor checks.
	 */
	private final float[] weights;
	/**
	 * Per-node min/max weights, indexed by the midpoint of each tree range; built on the first
	 * multi-point valuesAt call.
	 */
	private float[][] extremaCache;
	private final Either tag;
	private final StepCounter budget;
	/**
	 * Number of transforms added since the pending list was last expanded; resolvedPoints charges
	 * the point count times this value once.
	 */
	private final int stride;
	/**
	 * Set when resolvedPoints has charged for expanding the pending transforms, so that the charge
	 * happens once per instance.
	 */
	private boolean expanded;

	SortedPointSet(double[] xs, double[] ys, double[] zs, float[] weights, Either tag) {
		// The limit defaults to the number of points, and no budget is charged.
		this(xs, ys, zs, weights, tag, xs.length, null);
	}

	SortedPointSet(
			double[] xs, double[] ys, double[] zs,
			float[] weights, Either tag,
			long limit, StepCounter budget) {
		this(new SampleTree(xs, ys, zs), limit, List.<Transform>of(), 0, weights, tag, budget);
		// Charges count - 1 steps once the tree is built, so a single point costs nothing.
		reserveBudget(budget, xs.length);
	}

	private SortedPointSet(
			SampleTree points, long limit,
			List extraPoints, int stride,
			float[] weights, Either tag, StepCounter budget) {
		// Rejects an empty point set, and also weights and tag where only one of the two is null.
		if (points.xs.length == 0 || (weights == null) != (tag == null)) {
			throw new IllegalArgumentException();
		}
		this.points = points;
		this.limit = limit;
		this.extraPoints = extraPoints;
		this.stride = stride;
		this.weights = weights;
		this.tag = tag;
		this.budget = budget;
	}

	/**
	 * For example, 5 points charge 4 steps; a null budget or a count of 0 or 1 charges nothing.
	 */
	private static void reserveBudget(StepCounter budget, int count) {
		if (budget != null && count > 1) {
			budget.addAs(count - 1);
		}
	}

	/**
	 * With no fixed position, no attachment, and an obstacle that has no transform, the result is
	 * true only if the obstacle's series is a SortedPointSet tagged with the entity's pendingMove.
	 * Otherwise the result is true only when all three are absent and pendingMove is a float. An
	 * obstacle that has a transform therefore gives false.
	 */
	static boolean isSameSource(NodeState entity) {
		if (
			entity.fixedPosition == null
			&& entity.attachment == null
			&& entity.obstacle != null
			&& entity.obstacle.transform() == null) {
			Series series = entity.obstacle.series();
			return(
				series instanceof SortedPointSet other
				&& other.tag != null
				&& other.tag.equals(entity.pendingMove));
		}
		return(
			entity.fixedPosition == null
			&& entity.attachment == null
			&& entity.obstacle == null
			&& entity.pendingMove.isFloat());
	}

	static SortedPointSet of(NodeState entity, StepCounter peer) {
		if (entity.obstacle != null) {
			// Throws ClassCastException if the obstacle's series is of another Series type.
			return((SortedPointSet) entity.obstacle.series());
		}
		// A one-point set at the entity's position, weighted and tagged by pendingMove; a single
		// point adds no construction charge.
		return new SortedPointSet(
				new double[] { entity.posX },
				new double[] { entity.posY },
				new double[] { entity.posZ },
				new float[] { entity.pendingMove.floatValue() },
				entity.pendingMove,
				defaultLimit(),
				peer);
	}

	static SortedPointSet merge(SortedPointSet left, SortedPointSet right) {
		// Uses basePoints, so pending transforms are applied first, but their expansion cost is
		// not charged.
		SampleTree leftPoints = left.basePoints();
		SampleTree rightPoints = right.basePoints();
		int count = leftPoints.xs.length + rightPoints.xs.length;
		// Only the left budget is charged, by the combined count before duplicates are removed.
		if (left.budget != null) {
			left.budget.addAs(count);
		}
		double[] xs = new double[count];
		double[] ys = new double[count];
		double[] zs = new double[count];
		float[] weights = new float[count];

		System.arraycopy(leftPoints.xs, 0, xs, 0, leftPoints.xs.length);
		System.arraycopy(
				rightPoints.xs, 0, xs, leftPoints.xs.length, rightPoints.xs.length);
		System.arraycopy(leftPoints.ys, 0, ys, 0, leftPoints.ys.length);
		System.arraycopy(
				rightPoints.ys, 0, ys, leftPoints.ys.length, rightPoints.ys.length);
		System.arraycopy(leftPoints.zs, 0, zs, 0, leftPoints.zs.length);
		System.arraycopy(
				rightPoints.zs, 0, zs, leftPoints.zs.length, rightPoints.zs.length);
		// Both sets must carry weights, because a null weights array fails this copy.
		System.arraycopy(left.weights, 0, weights, 0, leftPoints.xs.length);
		System.arraycopy(
				right.weights, 0, weights, leftPoints.xs.length, rightPoints.xs.length);

		// Sorts boxed indices instead of the arrays themselves, so the coordinate and weight
		// arrays stay aligned by index.
		Integer[] order = new Integer[count];
		for (int i = 0; i < count; i++) {
			order[i] = i;
		}
		// Orders by weight, then by x, y and z.
		Comparator<Integer> comparator = (first, second) -> {
			int value = Float.compare(
					weights[first], weights[second]);
			if (value == 0) {
				value = Double.compare(xs[first], xs[second]);
			}
			if (value == 0) {
				value = Double.compare(ys[first], ys[second]);
			}
			if (value == 0) {
				value = Double.compare(zs[first], zs[second]);
			}
			return value;
		};
		Arrays.sort(order, comparator);

		double[] mergedXs = new double[count];
		double[] mergedYs = new double[count];
		double[] mergedZs = new double[count];
		float[] mergedWeights = new float[count];
		float[] distinctWeights = new float[count];
		int mergedCount = 0;
		int tagCount = 0;

		// Drops duplicate points and collects the distinct weights.
		for (int i = 0; i < count; i++) {
			int index = order[i];
			// After sorting, equal entries sit next to each other, so only the first of each run
			// is kept. For example, (1,0,0) with weight 2 in both sets becomes one point, while
			// weights 2 and 3 keep both.
			if (i > 0 && comparator.compare(order[i - 1], index) == 0) {
				continue;
			}
			// Because weights sort first, distinct weights come out in ascending order and each
			// appears once. For example, weights [2, 1, 2] give [1, 2].
			if (
				tagCount == 0
				|| Float.compare(distinctWeights[tagCount - 1], weights[index]) != 0) {
				distinctWeights[tagCount++] = weights[index];
			}
			mergedXs[mergedCount] = xs[index];
			mergedYs[mergedCount] = ys[index];
			mergedZs[mergedCount] = zs[index];
			mergedWeights[mergedCount++] = weights[index];
		}

		Either tag = Either.ofOther(
				FloatSet.fromFloats(Arrays.copyOf(distinctWeights, tagCount)));

		// The merged set takes the larger limit and the left budget; the constructor then charges
		// mergedCount - 1 more steps.
		return new SortedPointSet(
				Arrays.copyOf(mergedXs, mergedCount),
				Arrays.copyOf(mergedYs, mergedCount),
				Arrays.copyOf(mergedZs, mergedCount),
				Arrays.copyOf(mergedWeights, mergedCount),
				tag,
				Math.max(left.limit, right.limit),
				left.budget);
	}

	/**
	 * Returns the transformed tree and fills the mergedPoints cache, without charging the budget.
	 */
	private SampleTree basePoints() {
		if (extraPoints.isEmpty()) {
			return points;
		}
		if (mergedPoints == null) {
			mergedPoints = points.transform(extraPoints);
		}
		return mergedPoints;
	}

	/**
	 * Same cache as basePoints, but it also charges the deferred expansion cost.
	 */
	private SampleTree resolvedPoints() {
		SampleTree result = extraPoints.isEmpty()
				? points
				: mergedPoints == null
						? mergedPoints = points.transform(extraPoints)
						: mergedPoints;
		// The cost of the pending transforms is charged only once.
		if (!expanded && stride > 0) {
			expanded = true;
			if (budget != null) {
				int count = points.xs.length;
				budget.addAs(count);
				reserveBudget(budget, count);
				budget.addAb((long) count * stride);
			}
		}
		return result;
	}

	@Override
	public int depth() {
		return 0;
	}

	@Override
	public long start() {
		// Returns the construction limit, not a point index.
		return limit;
	}

	@Override
	public long end() {
		return points.xs.length;
	}

	@Override
	public long first() {
		return points.xs.length;
	}

	@Override
	public Vec3 sampleAt(
			long index, StepCounter budget) {
		// Array indices are cast to int; the budget argument is not used, and costs go to this
		// set's own budget through resolvedPoints.
		SampleTree points = resolvedPoints();
		return new Vec3(
				points.xs[(int) index],
				points.ys[(int) index],
				points.zs[(int) index]);
	}

	@Override
	public BlockReader reader(StepCounter budget) {
		// The resolved tree is captured once, and each read uses it; the z slot index comes from
		// pairLength().
		SampleTree points = resolvedPoints();
		return (index, out) -> {
			out[0] = points.xs[(int) index];
			out[1] = points.ys[(int) index];
			out[pairLength()] = points.zs[(int) index];
		};
	}

	@Override
	public BoundingBox2 rangeAt(
			long start, long end, StepCounter budget) {
		// The query cost is charged to this set's budget, not to the budget argument.
		return resolvedPoints().query(start, end, this.budget);
	}

	@Override
	public BoundingBox2 collectRange(StepCounter budget) {
		// The root box of the resolved tree is the bounding box of the whole set.
		return resolvedPoints().root;
	}

	@Override
	public SortedPointSet transform(Transform transform) {
		// If the pending list has already been applied, the new set starts from mergedPoints with
		// only the new transform. Otherwise it copies the pending list and appends the transform.
		List composed = new ArrayList<>(
				mergedPoints == null ? extraPoints.size() + 1 : 1);
		if (mergedPoints == null) {
			composed.addAll(extraPoints);
		}
		composed.add(transform);
		// The stride restarts at 1 after an expansion; otherwise it grows by one. For example,
		// transforming a fresh set gives 1, then 2, and after resolvedPoints has run, 1 again.
		int nextStride = (expanded
				? 0
				: stride) + 1;
		if (budget != null) {
			budget.addAb(nextStride);
		}
		// The weights array and tag are shared with this set, not copied.
		return new SortedPointSet(
				mergedPoints == null ? points : mergedPoints,
				limit,
				List.copyOf(composed),
				nextStride,
				weights,
				tag,
				budget);
	}

	@Override
	public Either cursor() {
		return tag;
	}

	@Override
	public float valueAt(long index, StepCounter budget) {
		return weights[(int) index];
	}

	@Override
	public float[] valuesAt(long start, long end, StepCounter budget) {
		// A single index returns that weight as both min and max, in an array of pointPairLength()
		// entries.
		if (start == end) {
			float value = weights[(int) start];
			float[] values = new float[pointPairLength()];
			values[0] = value;
			values[1] = value;
			return values;
		}
		// Min/max per tree node, built on first use.
		if (start < end && weights.length > 1) {
			if (extremaCache == null) {
				extremaCache = new float[weights.length - 1][];
				buildExtrema(extremaCache, 0, weights.length - 1);
				reserveBudget(this.budget, weights.length);
			}
			// The unsigned shift keeps the midpoint non-negative for large sums.
			int middle = ((int) start + (int) end) >>> 1;
			if (middle < extremaCache.length
						&& points.rangeStart[middle] == start
						&& points.rangeEnd[middle] == end) {
				return extremaCache[middle];
			}
		}
		// The fallback scans start..end inclusively and charges end - start + inclusiveOffset()
		// steps.
		if (this.budget != null && end >= start) {
			this.budget.addAs((int) (end - start + inclusiveOffset()));
		}
		// If start > end, the loop does not run, and these initial values are returned as they
		// are.
		float min = initialMin();
		float max = initialMax();
		for (int i = (int) start; i <= end; i++) {
			min = Math.min(min, weights[i]);
			max = Math.max(max, weights[i]);
		}
		float[] range = new float[pairLength()];
		range[0] = min;
		range[1] = max;
		return range;
	}

	/**
	 * Fills values[middle] for every range of two or more weights and returns that node's min/max.
	 * It must be called with end > start. For 4 weights, (0,3) has middle 1, (0,1) has middle 0
	 * and (2,3) has middle 2, so slots 0, 1 and 2 fill the array of length 3.
	 */
	private float[] buildExtrema(
			float[][] values, int start, int end) {
		int middle = (start + end) >>> 1;
		float min, max;
		// A side that holds one element is read directly instead of recursing.
		if (start == middle) {
			min = max = weights[start];
		}
		else {
			float[] left = buildExtrema(values, start, middle);
			min = left[0];
			max = left[1];
		}
		if (middle + 1 == end) {
			float value = weights[end];
			min = Math.min(min, value);
			max = Math.max(max, value);
		}
		else {
			float[] right = buildExtrema(
					values, middle + 1, end);
			min = Math.min(min, right[0]);
			max = Math.max(max, right[1]);
		}
		float[] result = new float[extremaLength()];
		result[0] = min;
		result[1] = max;
		values[middle] = result;
		return result;
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof SortedPointSet)) {
			return false;
		}
		SortedPointSet that = (SortedPointSet) other;
		// Limit, weight contents and tag must match before the points are compared.
		if (
			limit != that.limit
							|| !Arrays.equals(weights, that.weights)
							|| !Objects.equals(tag, that.tag)) {
			return false;
		}
		// Fast path for sets that share a tree and have equal pending transforms.
		if (
			points == that.points
								&& extraPoints.equals(that.extraPoints)) {
			return true;
		}
		// Otherwise compares the transformed trees, which may fill the mergedPoints cache of both
		// sets.
		SampleTree ownPoints = basePoints();
		SampleTree otherPoints = that.basePoints();
		return ownPoints.sameAs(otherPoints);
	}

	@Override
	public int hashCode() {
		// The hash is built from the transformed coordinates, weights and limit; tag is left out,
		// which equals still allows because equal sets have equal tags.
		SampleTree points = basePoints();
		int result = pointHashFactor()
				* (axisHashFactor() * Arrays.hashCode(points.xs) + Arrays.hashCode(points.ys))
				+ Arrays.hashCode(points.zs);
		return resultHashFactor()
				* (weightHashFactor() * result + Arrays.hashCode(weights))
				+ Long.hashCode(limit);
	}

	/**
	 * Looks up the static method "a" on ConstantDecoder with type (Lookup, String, Class, long,
	 * int) returning Object, and caches it in slot 1. A lookup failure is turned into a
	 * LinkageError and cached as well, so every later call rethrows it.
	 */
	private static MethodHandle bootstrapHandle() {
		ConstantCell result = ConstantCell.cells.get(1);
		if (result == null) {
			try {
				result = ConstantCell.keep(1, MethodHandles.lookup().findStatic(ConstantDecoder.class, "a", bootstrapType()), null);
			} catch (ReflectiveOperationException error) {
				result = ConstantCell.keep(1, null, ConstantCell.failure(error));
			} catch (LinkageError error) {
				result = ConstantCell.keep(1, null, error);
			}
		}
		return (MethodHandle) result.get();
	}

	private static MethodType bootstrapType() {
		Class<?>[] values = new Class<?>[] { MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class };
		return MethodType.methodType(Object.class, values);
	}

	/**
	 * Each of these helpers resolves one constant through the bootstrap handle with its own
	 * argument array and caches it in its own slot. A LinkageError is stored instead of the value
	 * and rethrown by get().
	 */
	private static long defaultLimit() {
		Object[] handles = new Object[] { "a", long.class, -1974034267853755561L, 1248871603 };
		ConstantCell result = ConstantCell.cells.get(5);
		if (result == null) {
			try {
				result = ConstantCell.keep(5, ConstantCell.constant(bootstrapHandle(), MethodHandles.lookup(), (String) handles[0], (Class<?>) handles[1], (long) handles[2], (int) handles[3]), null);
			} catch (LinkageError error) {
				result = ConstantCell.keep(5, null, error);
			}
		}
		return (long) result.get();
	}

	/**
	 * Used as an array length in the range scan of valuesAt and as the z index in reader.
	 */
	private static int pairLength() {
		Object[] handles = new Object[] { "d", int.class, -2210729000933432226L, -1587570709 };
		ConstantCell result = ConstantCell.cells.get(6);
		if (result == null) {
			try {
				result = ConstantCell.keep(6, ConstantCell.constant(bootstrapHandle(), MethodHandles.lookup(), (String) handles[0], (Class<?>) handles[1], (long) handles[2], (int) handles[3]), null);
			} catch (LinkageError error) {
				result = ConstantCell.keep(6, null, error);
			}
		}
		return (int) result.get();
	}

	private static int pointPairLength() {
		Object[] handles = new Object[] { "a", int.class, 582674937684161735L, 140677127 };
		ConstantCell result = ConstantCell.cells.get(7);
		if (result == null) {
			try {
				result = ConstantCell.keep(7, ConstantCell.constant(bootstrapHandle(), MethodHandles.lookup(), (String) handles[0], (Class<?>) handles[1], (long) handles[2], (int) handles[3]), null);
			} catch (LinkageError error) {
				result = ConstantCell.keep(7, null, error);
			}
		}
		return (int) result.get();
	}

	/**
	 * Added to end - start when the range scan is charged.
	 */
	private static long inclusiveOffset() {
		Object[] handles = new Object[] { "c", long.class, 2750132384327518107L, 1569809565 };
		ConstantCell result = ConstantCell.cells.get(8);
		if (result == null) {
			try {
				result = ConstantCell.keep(8, ConstantCell.constant(bootstrapHandle(), MethodHandles.lookup(), (String) handles[0], (Class<?>) handles[1], (long) handles[2], (int) handles[3]), null);
			} catch (LinkageError error) {
				result = ConstantCell.keep(8, null, error);
			}
		}
		return (long) result.get();
	}

	/**
	 * Starting value of the range scan's minimum.
	 */
	private static float initialMin() {
		Object[] handles = new Object[] { "b", float.class, -4199253911872244256L, 666906150 };
		ConstantCell result = ConstantCell.cells.get(9);
		if (result == null) {
			try {
				result = ConstantCell.keep(9, ConstantCell.constant(bootstrapHandle(), MethodHandles.lookup(), (String) handles[0], (Class<?>) handles[1], (long) handles[2], (int) handles[3]), null);
			} catch (LinkageError error) {
				result = ConstantCell.keep(9, null, error);
			}
		}
		return (float) result.get();
	}

	/**
	 * Starting value of the range scan's maximum.
	 */
	private static float initialMax() {
		Object[] handles = new Object[] { "c", float.class, 3533103698207460153L, 1263732492 };
		ConstantCell result = ConstantCell.cells.get(10);
		if (result == null) {
			try {
				result = ConstantCell.keep(10, ConstantCell.constant(bootstrapHandle(), MethodHandles.lookup(), (String) handles[0], (Class<?>) handles[1], (long) handles[2], (int) handles[3]), null);
			} catch (LinkageError error) {
				result = ConstantCell.keep(10, null, error);
			}
		}
		return (float) result.get();
	}

	/**
	 * Length of each per-node array in extremaCache.
	 */
	private static int extremaLength() {
		Object[] handles = new Object[] { "b", int.class, -5382635071067399547L, -648302779 };
		ConstantCell result = ConstantCell.cells.get(11);
		if (result == null) {
			try {
				result = ConstantCell.keep(11, ConstantCell.constant(bootstrapHandle(), MethodHandles.lookup(), (String) handles[0], (Class<?>) handles[1], (long) handles[2], (int) handles[3]), null);
			} catch (LinkageError error) {
				result = ConstantCell.keep(11, null, error);
			}
		}
		return (int) result.get();
	}

	/**
	 * Multipliers that hashCode uses to combine the coordinate, weight and limit hashes.
	 */
	private static int pointHashFactor() {
		Object[] handles = new Object[] { "c", int.class, -6143230357753120273L, -1072761669 };
		ConstantCell result = ConstantCell.cells.get(12);
		if (result == null) {
			try {
				result = ConstantCell.keep(12, ConstantCell.constant(bootstrapHandle(), MethodHandles.lookup(), (String) handles[0], (Class<?>) handles[1], (long) handles[2], (int) handles[3]), null);
			} catch (LinkageError error) {
				result = ConstantCell.keep(12, null, error);
			}
		}
		return (int) result.get();
	}

	private static int axisHashFactor() {
		Object[] handles = new Object[] { "d", int.class, -5850596476211121844L, -1866336939 };
		ConstantCell result = ConstantCell.cells.get(13);
		if (result == null) {
			try {
				result = ConstantCell.keep(13, ConstantCell.constant(bootstrapHandle(), MethodHandles.lookup(), (String) handles[0], (Class<?>) handles[1], (long) handles[2], (int) handles[3]), null);
			} catch (LinkageError error) {
				result = ConstantCell.keep(13, null, error);
			}
		}
		return (int) result.get();
	}

	private static int resultHashFactor() {
		Object[] handles = new Object[] { "a", int.class, -3499824605320149868L, 427312807 };
		ConstantCell result = ConstantCell.cells.get(14);
		if (result == null) {
			try {
				result = ConstantCell.keep(14, ConstantCell.constant(bootstrapHandle(), MethodHandles.lookup(), (String) handles[0], (Class<?>) handles[1], (long) handles[2], (int) handles[3]), null);
			} catch (LinkageError error) {
				result = ConstantCell.keep(14, null, error);
			}
		}
		return (int) result.get();
	}

	private static int weightHashFactor() {
		Object[] handles = new Object[] { "b", int.class, 5202926710898708707L, 712669377 };
		ConstantCell result = ConstantCell.cells.get(15);
		if (result == null) {
			try {
				result = ConstantCell.keep(15, ConstantCell.constant(bootstrapHandle(), MethodHandles.lookup(), (String) handles[0], (Class<?>) handles[1], (long) handles[2], (int) handles[3]), null);
			} catch (LinkageError error) {
				result = ConstantCell.keep(15, null, error);
			}
		}
		return (int) result.get();
	}

	/**
	 * Memoizes one resolved value or one LinkageError per slot, shared by all instances.
	 */
	private static final class ConstantCell {
		static final AtomicReferenceArray<ConstantCell> cells = new AtomicReferenceArray<>(16);
		final Object value;
		final LinkageError error;

		ConstantCell(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		/**
		 * compareAndSet keeps the first cell stored, so when threads race, every caller sees the
		 * same value or error.
		 */
		static ConstantCell keep(int slot, Object value, LinkageError error) {
			cells.compareAndSet(slot, null, new ConstantCell(value, error));
			return cells.get(slot);
		}

		/**
		 * A cached failure is rethrown on every call and never retried.
		 */
		Object get() {
			if (error != null) {
				throw error;
			}
			return value;
		}

		/**
		 * Requires the bootstrap result to be a CallSite whose target type equals args[2]. An
		 * Error passes through; any other throwable is wrapped in BootstrapMethodError.
		 */
		static Object site(MethodHandle bootstrap, Object... args) {
			try {
				Object result = bootstrap.invokeWithArguments(args);
				if (!(result instanceof CallSite)) {
					throw new ClassCastException();
				}
				if (!((CallSite) result).getTarget().type().equals(args[2])) {
					throw new WrongMethodTypeException();
				}
				return result;
			} catch (Error error) {
				throw error;
			} catch (Throwable error) {
				throw new BootstrapMethodError(error);
			}
		}

		/**
		 * The bootstrap must take at least two parameters, with a Lookup first. Its result is
		 * passed through an identity handle of type args[2], so a value of the wrong type throws;
		 * that failure is wrapped in BootstrapMethodError.
		 */
		static Object constant(MethodHandle bootstrap, Object... args) {
			try {
				if (
					bootstrap.type().parameterCount() < 2
					|| bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
			} catch (Error error) {
				throw error;
			} catch (Throwable error) {
				throw new BootstrapMethodError(error);
			}
		}

		/**
		 * A LinkageError cause is returned as it is. Otherwise illegal-access, missing-method and
		 * missing-field exceptions map to their matching Error types, and anything else becomes
		 * IncompatibleClassChangeError.
		 */
		static LinkageError failure(ReflectiveOperationException error) {
			if (error.getCause() instanceof LinkageError cause) {
				return cause;
			}
			LinkageError result = new IncompatibleClassChangeError(error.getMessage());
			if (error instanceof IllegalAccessException) {
				result = new IllegalAccessError(error.getMessage());
			}
			if (error instanceof NoSuchMethodException) {
				result = new NoSuchMethodError(error.getMessage());
			}
			if (error instanceof NoSuchFieldException) {
				result = new NoSuchFieldError(error.getMessage());
			}
			result.initCause(error.getCause() == null ? error : error.getCause());
			return result;
		}

		/**
		 * Rethrows any throwable without a checked declaration, because the cast to T is erased;
		 * it never returns normally.
		 */
		@SuppressWarnings("unchecked")
		static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
			throw (T) error;
		}
	}
}

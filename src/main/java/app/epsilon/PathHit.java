/*
 * Finds the part of a box's range on one axis over which a mapper's position stays within [start,
 * end], or returns null when there is none. Easy cases are settled from the keyframe's position
 * interval or by a direct interval solve; otherwise a constraint narrows the box, and the hit
 * keeps that constraint so appendTo can collect it.
 */
package app.epsilon;

import java.util.List;

record PathHit(double x, double y, Constraint path) {

	/**
	 * Single-point form, where start and end coincide.
	 */
	static PathHit solve(Mapper mapper, BoundingBox2 box, int axis, double start, StepCounter counter) {
		return solve(mapper, box, axis, start, start, counter);
	}

	static PathHit solve(Mapper mapper, BoundingBox2 box, int axis, double start, double end, StepCounter counter) {
		double lo = box.min(axis);
		double hi = box.max(axis);
		Interval3 range = mapper.createKeyframe(axis, lo, hi).position();
		if (end < range.min() || range.max() < start) {
			return null;
		}
		// The whole range already lies within [start, end].
		if (start <= range.min() && range.max() <= end) {
			return new PathHit(lo, hi, null);
		}
		if (range.isSimple()) {
			double[] ds = Renderer.solveInterval(t -> { return mapper.evaluate(axis, t).position(axis); }, start, end, lo, hi);
			return ds == null ? null : new PathHit(ds[0], ds[1], null);
		}
		Constraint constraint = Constraint.of(true, new RangeCondition(mapper, axis, start, end))
				.and(new HashedKey(mapper.source().hashCode(), new RangeSpec(new SourceIdentity(mapper.source()), axis, start, end)));
		BoundingBox2 solved = BoxNarrower.refineAt(box, constraint, axis, counter);
		return solved == null ? null : new PathHit(solved.min(axis), solved.max(axis), constraint);
	}

	/**
	 * Hits found without a constraint add nothing.
	 */
	void appendTo(List out, StepCounter counter) {
		if (path != null) {
			PathSearchUtils.addUnique(out, path, counter);
		}
	}
}

package app.epsilon;

/**
 * Matches the points whose bound along axis, fn of the point's coordinate there, lies in range. A
 * box is decided from the interval the projector gives for the bound over the box's extent.
 */
record RangeFilter(int axis, PointProjector projector, DoubleIdentityOperator fn, DoubleRange range)
        implements Matcher {

    @Override
    public boolean matches(Vec3 point) {
        double v = fn.applyAsDouble(point.component(axis));
        return !range.isAboveLower(v) && range.isBelowUpper(v);
    }

    @Override
    public Boolean matchesBox(BoundingBox2 cell) {
        Interval3 bound = projector.over(cell.min(axis), cell.max(axis));
        double low = bound.lowerBound(), high = bound.upperBound();
        if (!range.isAboveLower(low) && range.isBelowUpper(high)) {
            return Boolean.TRUE;
        }
        if (!range.isBelowUpper(low) || range.isAboveLower(high)) {
            return Boolean.FALSE;
        }
        return null;
    }
}

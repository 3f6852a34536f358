package app.epsilon;

/**
 * Both ends are inclusive, so a sampled value equal to min or max matches.
 */
record RangeCondition(Mapper sampler, int index, double min, double max) implements Matcher {
    @Override
    public boolean matches(Vec3 sp) {
        double v = sampler.evaluate(index, sp.component(index)).position(index);
        return min <= v && v <= max;
    }

    // FALSE when the sampled range lies outside [min, max], TRUE when it lies fully inside, null when it overlaps.
    @Override
    public Boolean matchesBox(BoundingBox2 bp) {
        Interval3 r = sampler.createKeyframe(index, bp.min(index), bp.max(index)).position();
        if (max < r.lowerBound() || r.upperBound() < min) return false;
        if (min <= r.lowerBound() && r.upperBound() <= max) return true;
        return null;
    }
}

package app.epsilon;

/**
 * A sensor on a walk: points must match the matcher (expected true) or must not (expected false).
 * A key, when added, names the constraint so that equal keys mean the same constraint.
 */
final class Constraint {
    private static final int AXES = 3;

    private final boolean expected;

    private final Matcher matcher;

    private final HashedKey key;

    private Constraint(boolean expected, Matcher matcher, HashedKey key) {
        this.expected = expected;
        this.matcher = matcher;
        this.key = key;
    }

    static Constraint of(boolean expected, Matcher matcher) {
        return new Constraint(expected, matcher, null);
    }

    Constraint add(HashedKey key) {
        return new Constraint(expected, matcher, key);
    }

    Constraint and(HashedKey key) {
        return add(key);
    }

    // The same constraint, named by the given key.
    Constraint apply(HashedKey key) {
        return add(key);
    }

    HashedKey key() {
        return key;
    }

    boolean test(Vec3 point) {
        return matcher.matches(point) == expected;
    }

    boolean allows(Vec3 point) {
        return test(point);
    }

    boolean accepts(Vec3 point) {
        return test(point);
    }

    boolean contains(Vec3 point) {
        return test(point);
    }

    boolean holdsAt(Vec3 point) {
        return test(point);
    }

    /**
     * TRUE when every point of the box passes, FALSE when none does, null when the matcher cannot
     * tell.
     */
    Boolean acceptsBox(BoundingBox2 box) {
        Boolean all = matcher.matchesBox(box);
        return all == null ? null : all == expected;
    }

    Boolean allowsBox(BoundingBox2 box) {
        return acceptsBox(box);
    }

    boolean holdsOn(BoundingBox2 box) {
        return Boolean.TRUE.equals(acceptsBox(box));
    }

    Verdict evaluate(BoundingBox2 box) {
        Boolean all = acceptsBox(box);
        return all == null ? Verdict.PENDING : all ? Verdict.ALWAYS : Verdict.NEVER;
    }

    /**
     * Tests the box spanned by one interval per axis.
     */
    Boolean combine(Interval3[] ranges, BoundingBox2 fallback) {
        for (Interval3 range : ranges) {
            if (range == null) {
                return fallback == null ? null : acceptsBox(fallback);
            }
        }
        return acceptsBox(new BoundingBox2(ranges[0].lowerBound(), ranges[0].upperBound(),
                ranges[1].lowerBound(), ranges[1].upperBound(), ranges[2].lowerBound(), ranges[2].upperBound()));
    }

    /**
     * Both must hold. Strict matchers that can be joined give one constraint; otherwise
     * this one is kept.
     */
    Constraint combine(Constraint other) {
        if (expected && other.expected) {
            Matcher joined = matcher.and(other.matcher);
            if (joined != null) {
                return new Constraint(expected, joined, key);
            }
        }
        return this;
    }

    // True when the constraint excludes nothing.
    boolean isTrivial() {
        return expected ? matcher instanceof Always : matcher.isAlwaysFalse();
    }

    Constraint negate() {
        return new Constraint(!expected, matcher, key);
    }

    // A range on one axis is bounded; any other matcher is free.
    CouplingKind kind() {
        return matcher instanceof RangeCondition ? CouplingKind.BOUNDED : CouplingKind.FREE;
    }

    // A strict constraint requires its points; a negated one only rules points out.
    boolean isStrict() {
        return expected;
    }

    double weight() {
        return expected ? 1.0 : -1.0;
    }

    boolean sameAs(Constraint other) {
        if (other == this) {
            return true;
        }
        if (expected != other.expected) {
            return false;
        }
        return key != null ? key.equals(other.key) : matcher.equals(other.matcher);
    }

    /**
     * Every point this accepts is accepted by other.
     */
    boolean implies(Constraint other) {
        if (sameAs(other)) {
            return true;
        }
        if (expected != other.expected) {
            return false;
        }
        return expected ? other.matcher.includes(matcher) : matcher.includes(other.matcher);
    }

    boolean isImpliedBy(Constraint other) {
        return other.implies(this);
    }

    /**
     * A constraint that holds on all of box is replaced there by the trivial one.
     */
    Constraint simplify(BoundingBox2 box) {
        return holdsOn(box) && !isTrivial() ? new Constraint(true, new Always(), key) : this;
    }

    boolean dependsOn(int axis) {
        return !(matcher instanceof RangeCondition range) || range.index() == axis;
    }

    /**
     * The first axis the constraint depends on along which box is not a single value, or -1.
     */
    int findAxis(BoundingBox2 box) {
        if (isTrivial()) {
            return -1;
        }
        for (int axis = 0; axis < AXES; axis++) {
            if (dependsOn(axis) && box.min(axis) < box.max(axis)) {
                return axis;
            }
        }
        return -1;
    }

    // Matches every point and box.
    private record Always() implements Matcher {
        @Override
        public boolean matches(Vec3 point) {
            return true;
        }

        @Override
        public Boolean matchesBox(BoundingBox2 cell) {
            return Boolean.TRUE;
        }
    }
}

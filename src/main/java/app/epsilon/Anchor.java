package app.epsilon;

/**
 * One point of a FloatSpan: a known float, kept as its raw bits, or the range of floats it may
 * still be, with the kind of values that range was narrowed to.
 */
final class Anchor {
    final boolean known;
    final int bits;
    final BoundKind kind;
    final FloatRange2 range;

    Anchor(boolean known, int bits, BoundKind kind, FloatRange2 range) {
        this.known = known;
        this.bits = bits;
        this.kind = kind;
        this.range = range;
    }

    static Anchor ofValue(float value) {
        return new Anchor(true, Float.floatToRawIntBits(value), BoundKind.ANY, null);
    }

    static Anchor ofRange(FloatRange2 range) {
        return new Anchor(false, 0, BoundKind.ANY, range);
    }

    /** The known value; only meaningful when known. */
    float value() {
        return Float.intBitsToFloat(bits);
    }

    /**
     * Keeps only the values of the given kind: a known value that is not of that kind, or a range
     * left with no such value, gives null.
     */
    Anchor narrow(BoundKind narrowTo) {
        if (known) {
            return FloatSpan.matchesKind(value(), narrowTo) ? new Anchor(true, bits, narrowTo, null) : null;
        }
        IndexRangeSet set = range.rangeSet();
        IndexSink kept = new IndexSink();
        for (int r = 0; r < set.rangeCount(); r++) {
            for (int i = set.startAt(r); i < set.endAt(r); i++) {
                if (FloatSpan.matchesKind(range.valueAt(i), narrowTo)) kept.add(i);
            }
        }
        IndexRangeSet narrowed = kept.build();
        return narrowed.isEmpty() ? null : new Anchor(false, 0, narrowTo, range.withRangeSet(narrowed));
    }

    /**
     * The values both anchors may be: a known value the other allows, or the common part of two
     * ranges; null when there is none.
     */
    Anchor merge(Anchor other) {
        if (known && other.known) {
            return FloatSpan.nearlyEqual(value(), other.value()) ? this : null;
        }
        if (known) {
            return other.range.contains(value()) ? this : null;
        }
        if (other.known) {
            return range.contains(other.value()) ? other : null;
        }
        IndexRangeSet common = range.rangeSet().intersect(other.range.rangeSet(), null);
        return common.isEmpty() ? null
                : new Anchor(false, 0, kind == BoundKind.ANY ? other.kind : kind, range.withRangeSet(common));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Anchor other && known == other.known && bits == other.bits && kind == other.kind
                && java.util.Objects.equals(range, other.range);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(known, bits, kind, range);
    }
}

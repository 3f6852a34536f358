package app.epsilon;

import java.util.Set;

/**
 * Matches the points whose key on the anchor path is one of keys. total is the number of keys the
 * search found in all, of which these are a part. A box cannot be decided without its points.
 */
record KeySetFilter(TransformChain anchor, Set keys, int total) implements Matcher {

    @Override
    public boolean matches(Vec3 point) {
        return keys.contains(anchor.evaluate(point));
    }

    @Override
    public Boolean matchesBox(BoundingBox2 cell) {
        return null;
    }
}

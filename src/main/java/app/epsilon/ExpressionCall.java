package app.epsilon;

import java.util.List;
import java.util.function.Predicate;

/**
 * Binds a {@link Searcher}, a {@link SpriteState} and {@link StepCounter}
 * and forwards each call to {@link RangeFinder}.
 *
 * @see RangeFinder
 */
record ExpressionCall(Searcher searcher, SpriteState state, StepCounter counter) implements ResultFactory, PathWalker {

    @Override
    public Vec3 create(BoundingBox2 window, List op) {
        return RangeFinder.searchCached(searcher,
            state, window, op, counter);
    }

    @Override
    public void walk(BoundingBox2 window, List op,
            Predicate visitor) {
        RangeFinder.searchWhere(searcher,
            window, op, visitor, counter);
    }
}

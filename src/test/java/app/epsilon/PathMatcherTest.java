package app.epsilon;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class PathMatcherTest {
    private static PredictionPlayer branch(double x) {
        NodeState state = new NodeState();
        state.posX = x;
        state.onGround = true;
        return new PredictionPlayer(state, null, null, null, new StepCounter(), null);
    }

    private static SpriteState sprite(PredictionPlayer owner) {
        return new SpriteState(null, List.of(), null, owner);
    }

    @Test
    void branchesMustEndWhereEverySimulationStands() {
        List<SpriteState> same = List.of(sprite(branch(1.0)), sprite(branch(1.0)));
        assertTrue(PathMatcher.matchesAll(same, List.of(new BranchStep(branch(1.0), true))));
        assertFalse(PathMatcher.matchesAll(same, List.of(new BranchStep(branch(2.0), true))));
        List<SpriteState> apart = List.of(sprite(branch(1.0)), sprite(branch(2.0)));
        assertFalse(PathMatcher.matchesAll(apart, List.of(new BranchStep(branch(1.0), true))));
        // A simulation without an owner has no position, so nothing matches.
        assertFalse(PathMatcher.matchesAll(List.of(sprite(null)), List.of(new BranchStep(branch(1.0), true))));
    }
}

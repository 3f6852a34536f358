package app.epsilon;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ChunkRegionTest {
    @Test
    void regionHoldsUntilTheBorderOrTheFlagMoves() {
        PredictionPlayer player = new PredictionPlayer(new NodeState(), null, null, null, new StepCounter(), null);
        player.modifiers = new WorldChunk();
        ReachRegion source = new ReachRegion(null);
        source.expand(0, 64, 0);
        ChunkRegion region = new ChunkRegion(player, source, new double[] {0, 0});
        assertTrue(region.matches(player, new ShapeCache()));
        player.modifiers.isDirty = true;
        assertFalse(region.matches(player, new ShapeCache()));
        player.modifiers.isDirty = false;
        player.modifiers.lightData.apply(new Scalar(4));
        assertFalse(region.matches(player, new ShapeCache()));
    }
}

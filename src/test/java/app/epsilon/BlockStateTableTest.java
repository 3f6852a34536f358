package app.epsilon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class BlockStateTableTest {
    @Test
    void airIsEmptyAndEveryOtherStateAFullCube() {
        BlockStateLookup table = BlockStateTable.PLAIN;
        assertEquals(List.of(false, true, true, false), List.of(BlockCollisionUtil.isSolid(table, 0),
                BlockCollisionUtil.probeBelow(table, 0), BlockCollisionUtil.isSolid(table, 9),
                BlockCollisionUtil.probeBelow(table, 9)));
    }

    @Test
    void aBlockGoesOnlyIntoAnEmptyCellInsideTheWorldsHeight() {
        PlayerContext context = new PlayerContext(new Identity(1, 0, UUID.randomUUID(), "p"));
        PredictionPlayer branch = new PredictionPlayer(new NodeState(), new PlayerData(), new Attackers(),
                new SessionWorldView(context), new StepCounter(), null);
        branch.modifiers = new WorldChunk();
        assertTrue(branch.triggerHandler.canPlace(branch, 0, -64, 0, ChunkContext.DEFAULT));
        assertFalse(branch.triggerHandler.canPlace(branch, 0, -65, 0, ChunkContext.DEFAULT));
        assertFalse(branch.triggerHandler.canPlace(branch, 0, 320, 0, ChunkContext.DEFAULT));
    }
}

package app.epsilon;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import org.junit.jupiter.api.Test;

class ReachQueriesTest {
    @Test
    void aBranchInAWorldWithoutBlocksMeetsNoneWhereItStands() {
        PredictionPlayer branch = new PredictionPlayer(new NodeState(), new PlayerData(), new Attackers(),
                new SessionWorldView(new PlayerContext(new Identity(1, 0, UUID.randomUUID(), "p"))),
                new StepCounter(), null);
        branch.modifiers = new WorldChunk();
        branch.physics.setPosition(0.5, 64, 0.5);
        assertTrue(branch.triggerHandler.canInteract(branch, ChunkContext.DEFAULT));
    }
}

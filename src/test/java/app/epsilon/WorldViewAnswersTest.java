package app.epsilon;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The world-view members that a finished dig, a block action and new biomes reach in a branch. */
class WorldViewAnswersTest {
    // The player's tick, with the line under test on its timeline; it runs on to the hidden zero of
    // Collider.moveWithStep, where every simulated tick stops here.
    private static void runsOnToTheMove(String line) throws Exception {
        String printed = TestSupport.serve("join Alex", "server Alex JOIN_GAME entityId=1",
                "client Alex PLAYER_POSITION_AND_ROTATION location=0.5,64,0.5,0,0 onGround=true", line,
                "client Alex CLIENT_TICK_END");
        assertTrue(printed.contains("at app.epsilon.Collider.move("), printed);
        assertFalse(printed.contains("UnsupportedOperationException"), printed);
    }

    @Test
    void aFinishedDigOfABlockTheWorldDoesNotHoldChangesNothing() throws Exception {
        runsOnToTheMove("client Alex PLAYER_DIGGING action=FINISHED_DIGGING blockPosition=3,64,-2 blockFaceId=1 "
                + "sequence=5");
    }

    @Test
    void aBlockActionChangesNothingTheBranchHolds() throws Exception {
        runsOnToTheMove("server Alex BLOCK_ACTION blockPosition=1,64,1 actionId=1 actionData=1 blockTypeId=5");
    }

    @Test
    void newBiomesChangeNothingTheBranchHolds() throws Exception {
        runsOnToTheMove("server Alex CHUNK_BIOMES chunkX=0,1 chunkZ=0,-1 biomes=1,2");
    }
}

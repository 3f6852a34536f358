package app.epsilon;

import static app.epsilon.TestSupport.logging;
import static app.epsilon.TestSupport.serve;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.junit.jupiter.api.Test;

class MovementPredictionStartTest {
    @Test
    void theFirstClientTickIsSimulatedOnABranchOfThePlayer() throws Exception {
        List<LogRecord> logged = new ArrayList<>();
        logging(MovementHandler.class.getName(), logged, () -> serve("join Alex",
                "server Alex BLOCK_CHANGE blockPosition=0,63,0 blockId=1",
                "client Alex PLAYER_POSITION_AND_ROTATION location=0.5,64,0.5,0,0 onGround=true",
                "client Alex CLIENT_TICK_END"));
        // The tick reached the movement engine with the player's first branch, its block-state
        // table and its base world: ConstantLinker moves the branch through its blocks, and there it
        // stops, logged, because the collider's hidden dimension count reads 0 under the stand-in.
        assertEquals(1, logged.size());
        assertEquals(Level.SEVERE, logged.getFirst().getLevel());
        Throwable stop = logged.getFirst().getThrown();
        assertTrue(stop instanceof ArrayIndexOutOfBoundsException, stop::toString);
        List<String> frames = Arrays.stream(stop.getStackTrace())
                .map(frame -> frame.getClassName() + "." + frame.getMethodName()).toList();
        int step = frames.indexOf(Collider.class.getName() + ".moveWithStep");
        assertTrue(step >= 0 && step < frames.indexOf(ConstantLinker.class.getName() + ".simulateTick")
                && frames.contains(MoveResolver.class.getName() + ".resolveCandidates"), frames::toString);
    }
}

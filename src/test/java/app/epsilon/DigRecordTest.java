package app.epsilon;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;

import org.bukkit.StandInServer;
import org.junit.jupiter.api.Test;

/** A step of a dig goes into the player's tick once. */
class DigRecordTest {
    @Test
    void aDigStepIsOneFrameInTheTickAndASwapStaysABlockAction() throws Exception {
        StandInServer server = new StandInServer(new PrintStream(OutputStream.nullOutputStream()));
        server.start();
        try {
            server.handle("join Alex");
            server.handle("client Alex PLAYER_DIGGING action=START_DIGGING blockPosition=3,64,-2 blockFaceId=1 sequence=5");
            server.handle("client Alex PLAYER_DIGGING action=SWAP_ITEM blockPosition=3,64,-2 blockFaceId=1 sequence=6");
            List<?> entries = TestSupport.session(server, "Alex").movement().timeline.open().getEntries();
            assertEquals(List.of(new RecordedAction(new Frame(AttackKind.START, 3, 64, -2, 1, 5), false),
                    new BlockAction(BlockKind.SWAP, 6, 3, 64, -2, 1)), entries);
        } finally {
            server.stop();
        }
    }
}

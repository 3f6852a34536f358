package app.epsilon;

import static app.epsilon.TestSupport.serve;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.github.retrooper.packetevents.protocol.player.InteractionHand;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.logging.LogRecord;

import org.junit.jupiter.api.Test;

class RoundVerdictsTest {
    @Test
    void anAttackAndADigReachThePlayersDataAtTheTickEnd() throws Exception {
        List<LogRecord> logged = new ArrayList<>();
        TestSupport.logging(PlayerContext.class.getName(), logged, () -> serve("join Alex", "join Steve",
                "client Alex ATTACK entityId=2", "client Alex CLIENT_TICK_END",
                "client Alex PLAYER_DIGGING action=START_DIGGING blockPosition=1,64,0 sequence=1",
                "client Alex CLIENT_TICK_END"));
        // Each round's action is classified, then composeMessage stops at its message array, which
        // a hidden 0 sizes.
        assertEquals(2, logged.size());
        for (LogRecord record : logged) {
            assertInstanceOf(ArrayIndexOutOfBoundsException.class, record.getThrown());
            assertEquals("composeMessage", record.getThrown().getStackTrace()[0].getMethodName());
        }
    }

    @Test
    void theClassifyingSwitchTakesEveryActionTheBranchesReplayAndNothingElse() {
        PlayerData data = new PlayerData();
        List<ReplayedAction> actions = List.of(new Jump(2), new PositionDelta(0, 0, 0, 0, 0),
                new UuidAction(UUID.randomUUID()), new NoopAction(),
                new UseItemAction(InteractionHand.MAIN_HAND, 0, 0, 0),
                new BlockDigAction(InteractionHand.MAIN_HAND, 0, 0, 0, 0, 0, 0, 0, 0, false, false),
                new PlaceBlockAction(2, InteractionHand.MAIN_HAND, null, false), new BlockPosition(0, 0, 0),
                new SlotIndex(2), new EntityIdAction(2), new EmptyAction2(),
                new Frame(AttackKind.START, 0, 0, 0, 0, 1));
        for (ReplayedAction action : actions) {
            assertDoesNotThrow(() -> data.classifyAction(action, false, false), action::toString);
        }
        assertThrows(MatchException.class, () -> data.classifyAction(new BoolResult(true), false, false));
    }
}

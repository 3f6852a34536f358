package app.epsilon;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.retrooper.packetevents.protocol.player.GameMode;
import com.github.retrooper.packetevents.protocol.player.InteractionHand;

import java.util.List;

import org.junit.jupiter.api.Test;

class PlayerDataHotbarTest {
    private static final List<HotbarEntry> SLOTS = List.of(
            new HotbarEntry(InteractionHand.MAIN_HAND, 2, 10, false),
            new HotbarEntry(InteractionHand.MAIN_HAND, 2, 10, false));

    @Test
    void withoutNextStateNothingPastTheSelectedSlotCommits() {
        PlayerData atEnd = new PlayerData();
        assertTrue(atEnd.processCommitted(SLOTS, 2, 5, new BlockVector(0, 2, 1), false, true, new StepCounter()));
        assertTrue(atEnd.tracker.atCursor);
        assertFalse(atEnd.tracker.flagged);

        PlayerData atStart = new PlayerData();
        assertFalse(atStart.processCommitted(SLOTS, 2, 5, new BlockVector(0, 2, 0), false, true, new StepCounter()));
        assertTrue(atStart.tracker.flagged);
    }

    record Context(CheckType type, int delta) implements CheckContext {
    }

    @Test
    void aSpectatorsContextThatMovesItemUseOnIsReported() {
        PlayerData data = new PlayerData();
        data.tracker.ticksSinceTeleport = -1;
        data.tracker.lastPosition = new Context(CheckType.PRIMARY, 3);
        assertNull(data.buildPunishment(true, false, () -> false, new StepCounter()));
        data.gameMode = GameMode.SPECTATOR;
        assertNotNull(data.buildPunishment(true, false, () -> false, new StepCounter()));
    }
}

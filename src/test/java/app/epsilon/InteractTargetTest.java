package app.epsilon;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.retrooper.packetevents.protocol.player.InteractionHand;
import org.junit.jupiter.api.Test;

class InteractTargetTest {
    @Test
    void blockHitMatchesTheExpectedBlockByPositionAlone() {
        ShapeSnapshot hit = new ShapeSnapshot(4, 70, -2, 1, false, false, 4.5, 70.25, -1.5);
        // Another face and cursor of the same block still match; a neighbour does not.
        assertTrue(hit.matchesPosition(new BlockDigAction(InteractionHand.MAIN_HAND, 3, 4, 70, -2, 5, 0f, 0f, 0f, false, false)));
        assertFalse(hit.matchesPosition(new BlockDigAction(InteractionHand.MAIN_HAND, 3, 4, 71, -2, 1, 0f, 0f, 0f, false, false)));
    }

    @Test
    void onlyAnOpenBlockOptionOpensAGate() {
        assertFalse(RouteNone.INSTANCE.isOpen());
        assertFalse(new RouteStop(7, 0, true, true, null).isOpen());
        assertTrue(new RouteOption(0, 0, 0, 1, false, false, false, 0, 0, 0, null, true).isOpen());
    }
}

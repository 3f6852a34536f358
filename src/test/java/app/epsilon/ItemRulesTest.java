package app.epsilon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.retrooper.packetevents.util.Vector3d;

import java.util.Optional;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class ItemRulesTest {
    @Test
    void bobberIsResentOnceWithTheCaughtPosition() {
        EntityTracker tracker = new EntityTracker(1, null);
        tracker.spawnEntity(7, Optional.of(new UUID(1, 2)), 1);
        tracker.updatePosition(7, new Vector3d(1, 2, 3));
        // destroy, spawn and metadata, in that order; the position is used up.
        assertEquals(3, tracker.buildMoveUpdates(7).size());
        assertTrue(tracker.buildMoveUpdates(7).isEmpty());
    }

    @Test
    void onlyTrackedBobbersKeepPositionsAndRespawnDropsThem() {
        EntityTracker tracker = new EntityTracker(1, null);
        tracker.updatePosition(7, new Vector3d(1, 2, 3));
        assertTrue(tracker.buildMoveUpdates(7).isEmpty());
        tracker.spawnEntity(7, Optional.empty(), 1);
        tracker.updatePosition(7, new Vector3d(1, 2, 3));
        tracker.clearPendingTicks();
        assertTrue(tracker.buildMoveUpdates(7).isEmpty());
        tracker.removeEntity(7);
        assertTrue(tracker.hasNoEntities());
    }

    @Test
    void hashMixingDependsOnOrder() {
        assertNotEquals(Hashing.mixHash(Hashing.mixHash(0, 1), 2), Hashing.mixHash(Hashing.mixHash(0, 2), 1));
    }

    @Test
    void cursorExtentsHoldExactlyTheDoublesThatRoundToTheFloat() {
        float cursor = 0.3f;
        double lower = Extents.lower(cursor);
        double upper = Extents.upper(cursor);
        assertTrue(lower < cursor && cursor < upper);
        assertEquals(cursor, (float) Math.nextUp(lower));
        assertEquals(cursor, (float) Math.nextDown(upper));
        assertNotEquals(cursor, (float) Math.nextDown(Math.nextDown(lower)));
    }

    @Test
    void repairCostDoublesPlusOneAndStopsAtTheIntLimit() {
        assertEquals(7, RepairCosts.next(RepairCosts.next(RepairCosts.next(0))));
        assertEquals(Integer.MAX_VALUE, RepairCosts.next(Integer.MAX_VALUE / 2 + 1));
    }
}

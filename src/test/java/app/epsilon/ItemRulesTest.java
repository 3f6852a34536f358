package app.epsilon;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.retrooper.packetevents.protocol.item.type.ItemTypes;
import com.github.retrooper.packetevents.protocol.mapper.MappedEntitySet;
import com.github.retrooper.packetevents.resources.ResourceLocation;
import com.github.retrooper.packetevents.util.Vector3d;

import java.util.List;
import java.util.Map;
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

    @Test
    void chainLinksKeepEveryPointAndStayUndefinedWhenEitherSideIs() {
        BlockState chain = BlockState.link(2, BlockState.EMPTY, 4, BlockState.EMPTY, null);
        chain = BlockState.link(4, chain, 7, BlockState.EMPTY, null);
        assertArrayEquals(new int[]{4, 7}, chain.pointsIn(0, 10));
        assertArrayEquals(new int[]{7, 7}, chain.boundsIn(5, 10));
        assertNull(chain.boundsIn(8, 10));
        assertTrue(chain.isDefined());
        assertFalse(BlockState.link(0, chain, 1, BlockState.DEFAULT, null).isDefined());
    }

    @Test
    void itemSetsMatchByTagOrByList() {
        PlayerContext player = new PlayerContext(null);
        player.updateTags("minecraft:item", Map.of("minecraft:enchantable/sword", List.of("minecraft:book")));
        ResourceLocation tag = ResourceLocation.minecraft("enchantable/sword");
        assertTrue(player.matchesItems("minecraft:item", new MappedEntitySet<>(tag, null), ItemTypes.BOOK));
        assertFalse(player.matchesItems("minecraft:block", new MappedEntitySet<>(tag, null), ItemTypes.BOOK));
        assertTrue(player.matchesItems("minecraft:item", new MappedEntitySet<>(null, List.of(ItemTypes.BRUSH)), ItemTypes.BRUSH));
        assertEquals(1, player.lookupTag("minecraft:enchantable/sword").size());
    }
}

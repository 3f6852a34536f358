package app.epsilon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.retrooper.packetevents.protocol.player.GameMode;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import org.junit.jupiter.api.Test;

class AttackersTest {
    private static final UUID ID = new UUID(1, 2);

    private static EntityTeleport spawn(int entityId, UUID uuid) {
        return new EntityTeleport(entityId, uuid, new Vec3(1, 2, 3), 0, 0, 0, new Vec3(0, 0, 0));
    }

    @Test
    void aPlayerSpawnsOnlyFromTheTabListAndIsGoneOnceDestroyed() {
        var world = new Attackers();
        assertNull(world.addEntity(spawn(7, ID), null));

        world.addPlayer(new PlayerInfoUpdate(ID, "alex", GameMode.SURVIVAL));
        TrackedPlayer tracked = world.addEntity(spawn(7, ID), null);
        assertSame(world.getPlayersView().get(ID), tracked.mount);
        assertTrue(world.isTracked(7));
        assertEquals(ID, world.getEntry(7).uuid());

        world.trackSlot(7);
        assertFalse(world.isTracked(7));
        assertNull(world.getEntry(7));
    }

    @Test
    void aCopyOfATrackedPlayerKeepsItsMount() {
        var world = new Attackers();
        world.addPlayer(new PlayerInfoUpdate(ID, "alex", GameMode.SURVIVAL));
        TrackedPlayer tracked = world.addEntity(spawn(7, ID), null);
        TrackedPlayer copy = tracked.copy(new IdentityCache());
        assertSame(tracked.mount, copy.mount);
        assertEquals(tracked, copy);
    }

    @Test
    void theGameModeFlagTellsWhetherItChanged() {
        var world = new Attackers();
        assertTrue(world.addPlayer(new PlayerInfoUpdate(ID, "alex", GameMode.SURVIVAL)).flag());
        assertFalse(world.addPlayer(new PlayerInfoUpdate(ID, null, GameMode.SURVIVAL)).flag());
        assertTrue(world.addPlayer(new PlayerInfoUpdate(ID, null, GameMode.CREATIVE)).flag());
        assertEquals(GameMode.CREATIVE, world.getGameMode(ID));

        world.setPlayerSelected(ID, true);
        assertEquals(1, world.summarizeTabList().online().size());
        world.removePlayer(ID);
        assertTrue(world.getPlayersView().isEmpty());
    }

    @Test
    void passengersLinkToTheirVehicleAndASnapshotKeepsWhatTheOriginalDestroys() {
        var world = new Attackers();
        world.addItem(new EntityState(1, new UUID(0, 1), "boat", "boat", new Vec3(0, 0, 0)));
        world.addItem(new EntityState(2, new UUID(0, 2), "pig", "pig", new Vec3(0, 0, 0)));
        List<Integer> linked = new ArrayList<>();
        world.applyUpdate(new EntityListPacket(1, List.of(2, 99)), linked::add);
        assertEquals(List.of(2), linked);
        assertEquals(1, world.linkGraph.parentOf(2));

        Attackers snapshot = world.copy(new IdentityCache());
        world.removeEntry(1);
        assertNull(world.getItem(1));
        assertNull(world.linkGraph.parentOf(2));
        assertEquals(1, snapshot.getItem(1).getSeed());
        assertEquals(1, snapshot.linkGraph.parentOf(2));
    }

    @Test
    void aVehicleNamedAsItsOwnPassengerIsNotLinkedUnderItself() {
        var world = new Attackers();
        world.addItem(new EntityState(1, new UUID(0, 1), "boat", "boat", new Vec3(0, 0, 0)));
        List<Integer> linked = new ArrayList<>();
        world.applyUpdate(new EntityListPacket(1, List.of(1)), linked::add);
        assertEquals(List.of(), linked);
        assertNull(world.linkGraph.parentOf(1));
    }

    @Test
    void removingFromEntitySlotsThatHoldNoneLeavesThemEmpty() {
        var slots = new SharedElementMap();
        slots.remove(1);
        slots.clear();
        slots.remove(1);
        assertNull(slots.get(1));
    }
}

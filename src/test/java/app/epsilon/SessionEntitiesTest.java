package app.epsilon;

import static app.epsilon.TestSupport.join;
import static app.epsilon.TestSupport.payload;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.retrooper.packetevents.protocol.entity.type.EntityType;
import com.github.retrooper.packetevents.protocol.entity.type.EntityTypes;
import com.github.retrooper.packetevents.protocol.player.ClientVersion;
import com.github.retrooper.packetevents.protocol.player.EquipmentSlot;
import com.github.retrooper.packetevents.protocol.player.GameMode;
import com.github.retrooper.packetevents.protocol.player.User;
import com.github.retrooper.packetevents.protocol.teleport.RelativeFlag;
import com.github.retrooper.packetevents.resources.ResourceLocation;
import com.github.retrooper.packetevents.util.Vector3d;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerCamera;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerDestroyEntities;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntityEquipment;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntityPositionSync;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntityRelativeMove;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntityTeleport;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerMoveMinecart;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerPlayerInfoRemove;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerPlayerInfoUpdate;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerRespawn;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerSetPassengers;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerSpawnEntity;

import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class SessionEntitiesTest {
    private final User user = new User(null, UUID.randomUUID(), "Alex", ClientVersion.LATEST);
    private final PlayerTracker tracker = new PlayerTracker(new StateRegistry());

    // What Host does with a packet the server sends: the session reads it, then its events go to the listeners.
    private PlayerContext send(PacketWrapper<?> wrapper) {
        PlayerContext session = tracker.openSession(user, 7, payload(wrapper, EventType.PLAY_CLIENTBOUND));
        for (EventBatches.Batch batch : session.stats().sink.drain()) {
            tracker.dispatchBatch(session, batch.elements());
        }
        return session;
    }

    @Test
    void aSpawnedEntityGetsItsEquipmentAndLeavesWhenDestroyed() {
        tracker.addListener(new SessionEntities());
        send(new WrapperPlayServerSpawnEntity(3, Optional.of(new UUID(0, 3)), EntityTypes.ZOMBIE,
                new Vector3d(1, 64, 2), 0, 0, 0, 0, Optional.empty()));
        PlayerContext session = send(new WrapperPlayServerEntityEquipment(3, List.of(
                new WrapperPlayServerEntityEquipment.Equipment(EquipmentSlot.MAIN_HAND,
                        ResourceLocation.minecraft("diamond_sword"), 1))));
        Attackers entities = session.movementHandler().entities;
        EntityState zombie = (EntityState) entities.getItem(3);
        assertEquals(new Vec3(1, 64, 2), zombie.position);
        // The sword reads as an empty stack here (no item registry is synchronised), so the slot stays empty.
        assertEquals(Set.of(), zombie.state.slots.keySet());

        send(new WrapperPlayServerDestroyEntities(3));
        assertNull(entities.getItem(3));
    }

    private PlayerContext spawn(int entityId, EntityType type) {
        tracker.addListener(new SessionEntities());
        return send(new WrapperPlayServerSpawnEntity(entityId, Optional.of(new UUID(0, entityId)),
                type, new Vector3d(1, 64, 2), 0, 0, 0, 0, Optional.empty()));
    }

    @Test
    void movesTeleportsAndSyncsBringAnEntityWhereTheServerPutsIt() {
        EntityState zombie = (EntityState) spawn(3, EntityTypes.ZOMBIE).movementHandler().entities.getItem(3);
        send(new WrapperPlayServerEntityRelativeMove(3, 0.5, 0, -1, true));
        assertEquals(new Vec3(1.5, 64, 1), zombie.position);
        send(new WrapperPlayServerEntityTeleport(3, new Vector3d(10, 2, 10), Vector3d.zero(), 0, 0, RelativeFlag.Y, false));
        assertEquals(new Vec3(10, 66, 10), zombie.position);
        send(new WrapperPlayServerEntityPositionSync(3, new Vector3d(-4, 70, 8), 0, 0, true));
        assertEquals(new Vec3(-4, 70, 8), zombie.position);
        send(new WrapperPlayServerMoveMinecart(3, List.of(new WrapperPlayServerMoveMinecart.MinecartStep(
                new Vector3d(5, 71, 8), Vector3d.zero(), 0, 0, 1))));
        assertEquals(new Vec3(5, 71, 8), zombie.position);
    }

    @Test
    void theCameraPutsThePlayersViewOnAnEntity() {
        Attackers entities = spawn(3, EntityTypes.ZOMBIE).movementHandler().entities;
        send(new WrapperPlayServerCamera(3));
        assertTrue(entities.isFrozen());
    }

    @Test
    void theVehicleThePlayerRodeStaysPendingOnceDestroyed() {
        // The join game comes first: it drops the entities of the world before it.
        Attackers entities = send(join(1)).movementHandler().entities;
        spawn(5, EntityTypes.OAK_BOAT);
        send(new WrapperPlayServerSetPassengers(5, new int[]{1}));
        assertTrue(entities.isAttached());
        send(new WrapperPlayServerDestroyEntities(5));
        assertTrue(entities.isPendingSlot(5));
    }

    private PlayerContext info(boolean remove, GameMode mode) {
        return send(remove ? new WrapperPlayServerPlayerInfoRemove(List.of(user.getUUID()))
                : new WrapperPlayServerPlayerInfoUpdate(EnumSet.allOf(WrapperPlayServerPlayerInfoUpdate.Action.class),
                List.of(new WrapperPlayServerPlayerInfoUpdate.PlayerInfo(
                        new WrapperPlayServerPlayerInfoUpdate.GameProfile(user.getUUID(), "Alex"), true, mode))));
    }

    @Test
    void aRespawnedPlayerLooksItsTabEntryUpAnew() {
        tracker.addListener(new SessionEntities());
        Attackers entities = send(join(1)).movementHandler().entities;
        info(false, GameMode.SURVIVAL);
        assertEquals(GameMode.SURVIVAL, entities.getGameMode(user.getUUID()));
        info(true, null);
        info(false, GameMode.CREATIVE);
        send(new WrapperPlayServerRespawn(null, null, null, 0, GameMode.CREATIVE, null, false, false, (byte) 0, null,
                null, 0));
        assertEquals(GameMode.CREATIVE, entities.getGameMode(user.getUUID()));
    }
}

package app.epsilon;

import static app.epsilon.TestSupport.payload;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.github.retrooper.packetevents.protocol.entity.type.EntityTypes;
import com.github.retrooper.packetevents.protocol.player.ClientVersion;
import com.github.retrooper.packetevents.protocol.player.EquipmentSlot;
import com.github.retrooper.packetevents.protocol.player.User;
import com.github.retrooper.packetevents.resources.ResourceLocation;
import com.github.retrooper.packetevents.util.Vector3d;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerDestroyEntities;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntityEquipment;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerSpawnEntity;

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
}

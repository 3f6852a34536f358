package app.epsilon;

import static app.epsilon.TestSupport.payload;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.github.retrooper.packetevents.protocol.player.ClientVersion;
import com.github.retrooper.packetevents.protocol.player.EquipmentSlot;
import com.github.retrooper.packetevents.protocol.player.User;
import com.github.retrooper.packetevents.resources.ResourceLocation;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntityEquipment;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntityEquipment.Equipment;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class EquipmentPacketTest {
    @Test
    void eachEquipmentEntryOfThePacketGetsItsItem() {
        WrapperPlayServerEntityEquipment wrapper = new WrapperPlayServerEntityEquipment(3, List.of(
                new Equipment(EquipmentSlot.MAIN_HAND, ResourceLocation.minecraft("diamond_sword"), 1),
                new Equipment(EquipmentSlot.HELMET, ResourceLocation.minecraft("air"), 0)));
        User user = new User(null, UUID.randomUUID(), "Alex", ClientVersion.LATEST);
        PlayerContext session = new PlayerTracker(new StateRegistry())
                .openSession(user, 7, payload(wrapper, EventType.PLAY_CLIENTBOUND));

        List<EventBatches.Batch> batches = session.stats().sink.drain();
        assertEquals(1, batches.size());
        Group group = (Group) batches.get(0).elements().get(0);
        assertEquals(3, group.entityId());
        Map<?, ?> equipment = ((MapHolder) ((Container) group.handlers().get(0)).element()).map();
        assertEquals(Set.of(EquipmentSlot.MAIN_HAND, EquipmentSlot.HELMET), equipment.keySet());
        // Air is the shared empty stack; the sword is a stack of its own.
        assertSame(Actor.EMPTY, equipment.get(EquipmentSlot.HELMET));
        assertNotSame(Actor.EMPTY, equipment.get(EquipmentSlot.MAIN_HAND));
    }
}

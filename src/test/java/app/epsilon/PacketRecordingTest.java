package app.epsilon;

import static app.epsilon.TestSupport.payload;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.github.retrooper.packetevents.manager.server.ServerVersion;
import com.github.retrooper.packetevents.protocol.item.enchantment.type.EnchantmentTypes;
import com.github.retrooper.packetevents.protocol.mapper.MappedEntity;
import com.github.retrooper.packetevents.protocol.player.ClientVersion;
import com.github.retrooper.packetevents.protocol.player.User;
import com.github.retrooper.packetevents.resources.ResourceLocation;
import com.github.retrooper.packetevents.util.mappings.IRegistry;
import com.github.retrooper.packetevents.util.mappings.RegistryElement;
import com.github.retrooper.packetevents.wrapper.configuration.server.WrapperConfigServerRegistryData;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class PacketRecordingTest {
    private static final ByteInput INPUT = new ByteInput(
            new User(null, UUID.randomUUID(), "Alex", ClientVersion.V_26_1), ServerVersion.V_26_1);

    private static PacketPayload clientPacket(int... bytes) {
        byte[] data = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            data[i] = (byte) bytes[i];
        }
        return PacketPayload.of(1, EventType.PLAY_SERVERBOUND, 0, data);
    }

    @Test
    void pongListenerReadsTheIdAfterThePacketId() {
        // PONG (0x2D), then the id as an int: -3.
        PacketPayload pong = clientPacket(0x2D, 0xFF, 0xFF, 0xFF, 0xFD);
        assertEquals(-3, TransactionTracker.readPongId(INPUT, pong));
    }

    @Test
    void recordedPacketsAreCopiedAndUnknownIdsFail() {
        PacketPayload pong = clientPacket(0x2D, 0, 0, 0, 7);
        Forwarded forwarded = assertInstanceOf(Forwarded.class,
                ChatPacketChecker.classify(INPUT, null, pong));
        assertArrayEquals(pong.data(), forwarded.packet().data());
        assertNotSame(pong.data(), forwarded.packet().data());

        Failed failed = assertInstanceOf(Failed.class,
                ChatPacketChecker.classify(INPUT, null, clientPacket(0x7F, 1, 2)));
        assertEquals(3, failed.result().length());
    }

    @Test
    void packetIdIsTheLeadingVarInt() {
        assertEquals(300, clientPacket(0xAC, 0x02, 9).getPacketId());
        assertEquals(-1, clientPacket(0x80).getPacketId());
        assertFalse(PacketPayload.of(1, EventType.OPEN, 0, new byte[] {1}).hasPacketId());
    }

    private static PacketPayload registryData(ResourceLocation key, String... names) {
        List<RegistryElement> elements = Arrays.stream(names)
                .map(name -> new RegistryElement(ResourceLocation.minecraft(name), null)).toList();
        return payload(new WrapperConfigServerRegistryData(key, elements), EventType.CONFIGURATION_CLIENTBOUND);
    }

    @Test
    void registriesOfAPhaseMergeAndCarryOverToTheNext() {
        ResourceLocation key = EnchantmentTypes.REGISTRY.getRegistryKey();
        PacketRegistryHolder holder = new PacketRegistryHolder();
        holder.update(INPUT, new Decision(new NodeList(List.of()),
                List.of(registryData(key, "density"), registryData(key, "breach")), List.of()));
        IRegistry<?> registry = holder.getRegistry(key, ClientVersion.V_26_1);
        // Both packets of one registry make one registry, in the order sent.
        MappedEntity second = (MappedEntity) registry.getById(ClientVersion.V_26_1, 1);
        assertEquals(ResourceLocation.minecraft("breach"), second.getName());
        // A phase that sends no registry data keeps the registries of the one before.
        holder.update(INPUT, new Decision(new NodeList(List.of()), List.of(), List.of()));
        assertSame(registry, holder.getRegistry(key, ClientVersion.V_26_1));
    }
}

package app.epsilon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.github.retrooper.packetevents.protocol.mapper.MappedEntity;
import com.github.retrooper.packetevents.resources.ResourceLocation;
import com.github.retrooper.packetevents.util.mappings.IRegistry;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.bukkit.StandInServer;
import org.junit.jupiter.api.Test;

class RegistryDataTest {
    @Test
    void theRegistriesOfTheConfigurationPhaseAreTheSessionsFromItsJoinGameOn() throws Exception {
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        StandInServer server = new StandInServer(new PrintStream(printed, true, StandardCharsets.UTF_8));
        server.start();
        // One registry in two packets; the respawn sends none and keeps it.
        for (String line : new String[] {"join Alex", "phase Alex configuration",
                "server Alex REGISTRY_DATA registryKey=minecraft:enchantment elements=minecraft:sharpness",
                "server Alex REGISTRY_DATA registryKey=minecraft:enchantment elements=minecraft:unbreaking",
                "phase Alex play", "server Alex JOIN_GAME entityId=1", "server Alex RESPAWN"}) {
            server.handle(line);
        }
        PlayerContext session = TestSupport.session(server, "Alex");
        IRegistry<?> enchantments = session.registry().getRegistry(ResourceLocation.minecraft("enchantment"), null);
        server.stop();
        String out = printed.toString(StandardCharsets.UTF_8);
        assertEquals(ResourceLocation.minecraft("unbreaking"), ((MappedEntity) enchantments.getById(null, 1)).getName(), out);
        assertFalse(out.contains("[SEVERE]") || out.contains("[WARNING]"), out);
    }
}

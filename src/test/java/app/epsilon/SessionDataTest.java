package app.epsilon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.retrooper.packetevents.PacketEvents;
import com.github.retrooper.packetevents.protocol.player.User;
import com.github.retrooper.packetevents.resources.ResourceLocation;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerTags;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerTags.Tag;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.Map;

import org.bukkit.StandInServer;
import org.junit.jupiter.api.Test;

/** What the session follows of the server's experience, game state and tag packets. */
class SessionDataTest {
    private final StandInServer server = new StandInServer(new PrintStream(OutputStream.nullOutputStream()));

    /** Alex's session after the typed lines. */
    private PlayerContext session(String... lines) throws Exception {
        server.start();
        server.handle("join Alex");
        for (String line : lines) {
            server.handle(line);
        }
        return TestSupport.session(server, "Alex");
    }

    private User user() {
        return PacketEvents.getAPI().getPlayerManager().getUser(server.player("Alex"));
    }

    @Test
    void theExperienceLevelReachesTheSession() throws Exception {
        PlayerContext session = session("server Alex SET_EXPERIENCE experienceBar=0.5 level=5 totalExperience=100");
        server.stop();
        assertEquals(5, session.levels);
    }

    @Test
    void aGameModeChangeReachesTheSession() throws Exception {
        PlayerContext session = session("server Alex CHANGE_GAME_STATE reason=CHANGE_GAME_MODE value=1");
        server.stop();
        assertTrue(session.isCreative());
    }

    @Test
    void tagEntriesAreNamedByTheSessionsRegistries() throws Exception {
        PlayerContext session = session("phase Alex configuration",
                "server Alex REGISTRY_DATA registryKey=minecraft:enchantment elements=minecraft:sharpness,minecraft:unbreaking",
                "phase Alex play", "server Alex JOIN_GAME entityId=1");
        user().sendPacket(new WrapperPlayServerTags(Map.of(
                ResourceLocation.minecraft("enchantment"), List.of(new Tag(ResourceLocation.minecraft("curse"), new int[] {1})),
                ResourceLocation.minecraft("item"), List.of(new Tag(ResourceLocation.minecraft("swords"), new int[] {1})))));
        server.stop();
        assertTrue(session.isAllowed("minecraft:enchantment", "minecraft:curse", "minecraft:unbreaking"));
        assertFalse(session.isAllowed("minecraft:enchantment", "minecraft:curse", "minecraft:sharpness"));
        // The session holds no item registry: the item tag comes with no entry.
        assertTrue(session.lookupTag("minecraft:swords").isEmpty());
    }
}

package app.epsilon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.retrooper.packetevents.PacketEvents;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerPlayerInfoUpdate;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerPlayerInfoUpdate.GameProfile;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerPlayerInfoUpdate.PlayerInfo;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

import org.bukkit.StandInServer;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

/** Entity metadata and respawns in the session, and the feedback of a resolved round's attacks. */
class EntityFeedbackTest {
    private final StandInServer server = new StandInServer(new PrintStream(OutputStream.nullOutputStream()));

    private UUID steve;

    /** Alex's entities once Steve (entity 2) is on Alex's tab list and the typed lines ran. */
    private Attackers entities(String... lines) throws Exception {
        server.start();
        server.handle("join Alex");
        Player player = server.join("Steve");
        steve = player.getUniqueId();
        // No typed line writes a tab-list entry (its profile is nested).
        PacketEvents.getAPI().getPlayerManager().getUser(server.player("Alex")).sendPacket(
                new WrapperPlayServerPlayerInfoUpdate(EnumSet.of(WrapperPlayServerPlayerInfoUpdate.Action.ADD_PLAYER),
                        List.of(new PlayerInfo(new GameProfile(steve, "Steve"), false, null))));
        server.handle("server Alex SPAWN_ENTITY entityId=2 entityType=player position=1,64,2 uuid="
                + steve);
        for (String line : lines) {
            server.handle(line);
        }
        Attackers entities = TestSupport.session(server, "Alex").movementHandler().entities;
        server.stop();
        return entities;
    }

    @Test
    void metadataGoesIntoTheTrackedPlayersRecord() throws Exception {
        // The hidden pose and float indices read 0, as the flags' index is.
        TrackedPlayer steve = entities("server Alex ENTITY_METADATA entityId=2"
                + " entityMetadata=0:byte:2,0:float:12.5,0:entity_pose:crouching").trackedEntities.get(2);
        assertEquals(List.of((byte) 2, 12.5f, "CROUCHING"), List.of(steve.flags, steve.health, steve.displayName));
        assertNotNull(steve.world);
    }

    @Test
    void aRespawnDropsTheOldWorldsEntitiesAndRemakesThePlayers() throws Exception {
        Attackers entities = entities("server Alex JOIN_GAME entityId=1",
                "server Alex SPAWN_ENTITY entityId=3 uuid=00000000-0000-0000-0000-000000000003 entityType=zombie",
                "server Alex RESPAWN");
        assertTrue(entities.trackedEntities.isEmpty());
        assertNull(entities.getItem(3));
        assertEquals(1, entities.getEntry(1).entityId());
        // The tab list stays.
        assertTrue(entities.getPlayersView().containsKey(steve));
    }

    @Test
    void theAttackerGetsTheFeedbackOfTheResolvedRoundsTargets() throws Exception {
        String out = TestSupport.serve("join Alex", "join Steve", "client Alex ATTACK entityId=2",
                "client Alex CLIENT_TICK_END", "tick");
        assertTrue(out.contains("to Alex: packet HURT_ANIMATION entityId=2"), out);
        assertTrue(out.contains("to Alex: sound ENTITY_PLAYER_ATTACK_STRONG"), out);
        // Once: a later round without attacks plays nothing.
        String again = TestSupport.serve("join Alex", "join Steve", "client Alex ATTACK entityId=2",
                "client Alex CLIENT_TICK_END", "client Alex CLIENT_TICK_END", "tick");
        assertEquals(1, again.split("HURT_ANIMATION", -1).length - 1, again);
        assertFalse(TestSupport.serve("join Alex", "join Steve", "client Alex ATTACK entityId=2", "tick")
                .contains("HURT_ANIMATION"));
    }
}

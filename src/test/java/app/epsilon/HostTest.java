package app.epsilon;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.bukkit.StandInServer;
import org.junit.jupiter.api.Test;

class HostTest {
    @Test
    void playersReachThePlugInThroughTheStandInServer() throws IOException {
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        StandInServer server = new StandInServer(new PrintStream(printed, true, StandardCharsets.UTF_8));
        server.start();
        for (String line : new String[] {"join Alex", "join Steve",
                "server Steve JOIN_GAME entityId=2",
                "server Steve SPAWN_ENTITY entityId=100 uuid=00000000-0000-0000-0000-000000000064"
                        + " entityType=fishing_bobber",
                "client Steve ATTACK entityId=1",
                "fish Alex CAUGHT_ENTITY 100 Steve",
                // The fishing status is a hidden number, which reads 0.
                "server Steve ENTITY_STATUS entityId=100 status=0",
                // PlayerCommand's name is a hidden string, which reads "": Host registers it as "epsilon:".
                "cmd Steve /epsilon:"}) {
            server.handle(line);
        }
        server.stop();
        String out = printed.toString(StandardCharsets.UTF_8);
        // Steve's session (EntityPacketHandler) read each packet without an error, and
        // FishingBobberTracker re-sends the bobber where the hook caught Steve.
        assertTrue(out.contains("to Steve: packet DESTROY_ENTITIES entityIds=[100]"), out);
        assertTrue(out.contains("position=Vector3d{0.5, 64.0, 0.5}"), out);
        // PlayerCommand answers.
        assertTrue(out.contains("to Steve: chat \"\""), out);
        assertFalse(out.contains("Unknown command") || out.contains("[SEVERE]") || out.contains("[WARNING]"), out);
    }
}

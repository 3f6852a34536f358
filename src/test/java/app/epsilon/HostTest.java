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
    void aPlayerReachesThePlugInThroughTheStandInServer() throws IOException {
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        StandInServer server = new StandInServer(new PrintStream(printed, true, StandardCharsets.UTF_8));
        server.start();
        server.handle("join Steve");
        server.handle("client Steve PLAYER_POSITION location=1,64,2,0,0 onGround=true");
        // PlayerCommand's name is a hidden string, which reads "": Host registers it as "epsilon:".
        server.handle("cmd Steve /epsilon:");
        server.stop();
        String out = printed.toString(StandardCharsets.UTF_8);
        assertTrue(out.contains("to Steve: chat \"\""), out);
        assertFalse(out.contains("Unknown command") || out.contains("[SEVERE]") || out.contains("[WARNING]"), out);
    }
}

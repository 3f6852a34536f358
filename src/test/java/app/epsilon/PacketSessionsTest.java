package app.epsilon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.StandInServer;
import org.junit.jupiter.api.Test;

class PacketSessionsTest {
    @Test
    void eachPacketReachesThePlayersSessionAndAThrowStopsNoOtherListener() throws IOException {
        List<LogRecord> logged = new ArrayList<>();
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                logged.add(record);
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        Logger packetEvents = Logger.getLogger("PacketEvents");
        packetEvents.addHandler(handler);
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        StandInServer server = new StandInServer(new PrintStream(printed, true, StandardCharsets.UTF_8));
        try {
            server.start();
            for (String line : new String[] {"join Alex", "server Alex DESTROY_ENTITIES entityIds=3,4",
                    "client Alex ATTACK entityId=3",
                    // A spawn packet names its entity by a UUID; the session's spawn handler throws without one.
                    "server Alex SPAWN_ENTITY entityId=5 entityType=zombie"}) {
                server.handle(line);
            }
            server.stop();
        } finally {
            packetEvents.removeHandler(handler);
        }
        String out = printed.toString(StandardCharsets.UTF_8);
        assertEquals(1, logged.size(), out);
        assertTrue(Arrays.stream(logged.get(0).getThrown().getStackTrace()).anyMatch(frame ->
                frame.getClassName().equals(EntityPacketHandler.class.getName())), out);
        // The packet still goes out, and the server logged no error of the plug-in.
        assertTrue(out.contains("to Alex: packet SPAWN_ENTITY"), out);
        assertFalse(out.contains("[SEVERE]") || out.contains("[WARNING]"), out);
    }
}

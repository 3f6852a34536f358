package app.epsilon;

import static app.epsilon.TestSupport.logging;
import static app.epsilon.TestSupport.serve;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.LogRecord;

import org.junit.jupiter.api.Test;

class PacketSessionsTest {
    @Test
    void eachPacketReachesThePlayersSessionAndAThrowStopsNoOtherListener() throws Exception {
        List<LogRecord> logged = new ArrayList<>();
        String out = logging("PacketEvents", logged, () -> serve("join Alex",
                "server Alex DESTROY_ENTITIES entityIds=3,4", "client Alex ATTACK entityId=3",
                // A spawn packet names its entity by a UUID; the session's spawn handler throws without one.
                "server Alex SPAWN_ENTITY entityId=5 entityType=zombie"));
        assertEquals(1, logged.size(), out);
        assertTrue(Arrays.stream(logged.get(0).getThrown().getStackTrace()).anyMatch(frame ->
                frame.getClassName().equals(EntityPacketHandler.class.getName())), out);
        // The packet still goes out, and the server logged no error of the plug-in.
        assertTrue(out.contains("to Alex: packet SPAWN_ENTITY"), out);
        assertFalse(out.contains("[SEVERE]") || out.contains("[WARNING]"), out);
    }
}

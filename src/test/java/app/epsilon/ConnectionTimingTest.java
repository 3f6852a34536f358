package app.epsilon;

import static app.epsilon.TestSupport.logging;
import static app.epsilon.TestSupport.serve;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.LogRecord;

import org.junit.jupiter.api.Test;

class ConnectionTimingTest {
    private static boolean calls(LogRecord record, String method) {
        return Arrays.stream(record.getThrown().getStackTrace()).anyMatch(frame -> frame.getClassName()
                .equals(ResponseTracker.class.getName()) && frame.getMethodName().equals(method));
    }

    @Test
    void pingsAndPongsReachTheSessionsResponseTracker() throws Exception {
        List<LogRecord> logged = new ArrayList<>();
        String out = logging("PacketEvents", logged, () -> serve("join Alex", "server Alex PING id=5",
                "client Alex PONG id=5", "client Alex CLIENT_TICK_END"));
        // The ring buffer's size is a hidden number, which reads 0: the ping finds no room, and the
        // pong then reads past it. No tick-rate packet came, so the client's tick reaches no clock.
        assertTrue(logged.stream().anyMatch(record -> calls(record, "push"))
                && logged.stream().anyMatch(record -> calls(record, "remove")), out);
        // The only SEVERE is the movement simulation's stop at a hidden constant.
        assertTrue(out.contains("to Alex: packet PING id=5") && out.lines().filter(l -> l.startsWith("[SEVERE]"))
                .allMatch(l -> l.endsWith("the client tick of Alex could not be simulated")), out);
    }
}

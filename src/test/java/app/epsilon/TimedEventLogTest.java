package app.epsilon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.util.UUID;
import org.junit.jupiter.api.Test;

class TimedEventLogTest {
    @Test
    void aPollTakesTheEntryOfItsKeyAndDiscardsThoseBeforeIt() {
        TimedEventLog log = new TimedEventLog();
        UUID player = new UUID(0, 1);
        log.record(player, 1, 7);
        assertEquals(7, log.poll(player, 1));
        assertNotEquals(7, log.poll(player, 1));
        // A poll for another key consumes the entry it passes over.
        log.record(player, 1, 7);
        assertNotEquals(7, log.poll(player, 2));
        assertNotEquals(7, log.poll(player, 1));
        log.record(player, 1, 7);
        log.remove(player);
        assertNotEquals(7, log.poll(player, 1));
    }
}

package app.epsilon;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;
import org.junit.jupiter.api.Test;

class AttackersResetTest {

    @Test
    void resetTellsWhetherThereWasAnythingToClear() {
        var world = new Attackers();
        assertFalse(world.reset());

        world.addEntry(5, new UUID(1, 2));
        assertTrue(world.reset());
        assertNull(world.getEntry(5));
        assertFalse(world.reset());
    }
}

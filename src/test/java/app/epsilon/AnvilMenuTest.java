package app.epsilon;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;
import org.junit.jupiter.api.Test;

class AnvilMenuTest {
    @Test
    void renameToTheSameNameAgainIsRefused() {
        PlayerContext player = new PlayerContext(new Identity(1, 0, UUID.randomUUID(), "p"));
        AnvilMenu menu = new AnvilMenu(PlayerContext.INVENTORY_SIZE);

        assertTrue(menu.rename(player, ""));
        assertFalse(menu.rename(player, ""));
    }
}

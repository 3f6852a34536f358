package app.epsilon;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.util.UUID;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class PlayerCommandTest {
    private static <T> T sender(Class<T> type, UUID id) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                (proxy, method, args) -> method.getName().equals("getUniqueId") ? id : null));
    }

    @Test
    void eachRunSwitchesThePlayersSetting() {
        ToggleStore store = new ToggleStore();
        PlayerCommand command = new PlayerCommand(store);
        Player player = sender(Player.class, UUID.randomUUID());
        assertTrue(command.execute(player, new String[0]));
        // The run switched it on, so the store now switches it off.
        assertFalse(store.toggle(player));
        command.execute(player, new String[0]);
        assertFalse(store.toggle(player));
    }
}

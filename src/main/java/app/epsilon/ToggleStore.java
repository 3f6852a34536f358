package app.epsilon;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.entity.Player;

/**
 * The players who have a setting switched on, by id. A player not yet seen counts as off.
 */
public final class ToggleStore {
    private final Set<UUID> enabled = ConcurrentHashMap.newKeySet();

    /**
     * Switches the player's setting and returns the new state: true when it is now on.
     */
    public boolean toggle(Player player) {
        UUID id = player.getUniqueId();
        if (enabled.remove(id)) {
            return false;
        }
        enabled.add(id);
        return true;
    }
}

package app.epsilon;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.entity.Player;

/**
 * The players who have a setting (the alerts) switched on, by id. A player not yet seen counts as
 * off.
 */
public final class ToggleStore {
    private final Map<UUID, Player> enabled = new ConcurrentHashMap<>();

    /**
     * Switches the player's setting and returns the new state: true when it is now on.
     */
    public boolean toggle(Player player) {
        UUID id = player.getUniqueId();
        if (enabled.remove(id) != null) {
            return false;
        }
        enabled.put(id, player);
        return true;
    }

    /** The players whose setting is on: those who receive the alerts. */
    public List<Player> enabledPlayers() {
        return List.copyOf(enabled.values());
    }

    /** A player who leaves no longer counts. */
    public void remove(Player player) {
        enabled.remove(player.getUniqueId());
    }
}

package app.epsilon;

import com.github.retrooper.packetevents.protocol.player.GameMode;

import java.util.Objects;
import java.util.UUID;

/**
 * One player of the client's tab list: its uuid and name, whether it is listed, and its game mode
 * (null until the server sends one). Snapshots share entries until PlayerInfoInterner copies them.
 */
public final class TabEntry implements Cloneable {
    public final UUID uuid;
    public final String name;
    public boolean online;
    public GameMode gameMode;

    public TabEntry(UUID uuid, String name) {
        this.uuid = uuid;
        this.name = name;
    }

    TabEntry copy() {
        try {
            return (TabEntry) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TabEntry other && online == other.online && gameMode == other.gameMode
                && Objects.equals(uuid, other.uuid) && Objects.equals(name, other.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(uuid, name, online, gameMode);
    }
}

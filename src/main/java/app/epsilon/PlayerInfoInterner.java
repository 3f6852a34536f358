package app.epsilon;

import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Gives each shared TabEntry one private copy, so a snapshot can change its entries without
 * touching the snapshot it was copied from. Entries are matched by identity; null stays null.
 */
public final class PlayerInfoInterner {
    final Map<TabEntry, TabEntry> cache;

    public PlayerInfoInterner(int expectedSize) {
        this.cache = new IdentityHashMap<>(expectedSize);
    }

    public TabEntry intern(TabEntry info) {
        if (info == null) {
            return null;
        }
        TabEntry copy = this.cache.get(info);
        if (copy == null) {
            copy = info.copy();
            this.cache.put(info, copy);
        }
        return copy;
    }
}

package app.epsilon;

import java.util.Map;

record Snapshot3(Map entries, int revision, boolean frozen, boolean visible) {

    /**
     * A null map, key or value throws NullPointerException here.
     */
    Snapshot3(Map entries, int revision, boolean frozen, boolean visible) {
        // Keeps an unmodifiable copy of the given map
        this.entries=Map.copyOf(entries);
        this.revision=revision;
        this.frozen=frozen;
        this.visible=visible;
    }

}

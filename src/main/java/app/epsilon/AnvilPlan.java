package app.epsilon;

import java.util.Map;

record AnvilPlan(Map entries, int revision, boolean frozen, boolean visible) {

    /**
     * A null map, key or value throws NullPointerException here.
     */
    AnvilPlan(Map entries, int revision, boolean frozen, boolean visible) {
        // Keeps an unmodifiable copy of the given map
        this.entries=Map.copyOf(entries);
        this.revision=revision;
        this.frozen=frozen;
        this.visible=visible;
    }

}

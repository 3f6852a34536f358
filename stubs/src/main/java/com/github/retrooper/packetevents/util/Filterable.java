// Stand-in for the PacketEvents library: a text and its chat-filtered form, if any.
package com.github.retrooper.packetevents.util;

public final class Filterable<T> {
    private final T raw;
    private final T filtered;

    /** filtered is null when the text was not filtered. */
    public Filterable(T raw, T filtered) {
        this.raw = raw;
        this.filtered = filtered;
    }

    public T getRaw() {
        return raw;
    }

    public T getFiltered() {
        return filtered;
    }
}

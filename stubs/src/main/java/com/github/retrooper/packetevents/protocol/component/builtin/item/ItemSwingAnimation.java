// Stand-in for the PacketEvents library: the swing animation component (kind and duration).
package com.github.retrooper.packetevents.protocol.component.builtin.item;

public final class ItemSwingAnimation {
    private final Type type;
    private final int duration;

    public ItemSwingAnimation(Type type, int duration) {
        this.type = type;
        this.duration = duration;
    }

    public Type getType() {
        return type;
    }

    public int getDuration() {
        return duration;
    }

    /** In the protocol's id order. */
    public enum Type {
        NONE,
        WHACK,
        STAB
    }
}

// Stand-in for the PacketEvents library: the use effects component (moving while using an item).
package com.github.retrooper.packetevents.protocol.component.builtin.item;

public final class ItemUseEffects {
    private final boolean canSprint;
    private final float speedMultiplier;

    public ItemUseEffects(boolean canSprint, float speedMultiplier) {
        this.canSprint = canSprint;
        this.speedMultiplier = speedMultiplier;
    }

    public boolean isCanSprint() {
        return canSprint;
    }

    public float getSpeedMultiplier() {
        return speedMultiplier;
    }
}

// Stand-in for the PacketEvents library: the use cooldown component (seconds and cooldown group).
package com.github.retrooper.packetevents.protocol.component.builtin.item;

import com.github.retrooper.packetevents.resources.ResourceLocation;

import java.util.Optional;

public final class ItemUseCooldown {
    private final float seconds;
    private final Optional<ResourceLocation> cooldownGroup;

    public ItemUseCooldown(float seconds, Optional<ResourceLocation> cooldownGroup) {
        this.seconds = seconds;
        this.cooldownGroup = cooldownGroup;
    }

    public float getSeconds() {
        return seconds;
    }

    /** Empty when the item's cooldown is keyed by the item itself. */
    public Optional<ResourceLocation> getCooldownGroup() {
        return cooldownGroup;
    }
}

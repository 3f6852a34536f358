// Stand-in for the PacketEvents library: the use cooldown component's cooldown group.
package com.github.retrooper.packetevents.protocol.component.builtin.item;

import com.github.retrooper.packetevents.resources.ResourceLocation;

import java.util.Optional;

public final class ItemUseCooldown {
    private final Optional<ResourceLocation> cooldownGroup;

    public ItemUseCooldown(Optional<ResourceLocation> cooldownGroup) {
        this.cooldownGroup = cooldownGroup;
    }

    /** Empty when the item's cooldown is keyed by the item itself. */
    public Optional<ResourceLocation> getCooldownGroup() {
        return cooldownGroup;
    }
}

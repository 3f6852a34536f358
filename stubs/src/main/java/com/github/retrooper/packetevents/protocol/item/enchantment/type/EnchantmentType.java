// Stand-in for the PacketEvents library: an enchantment, an entry of the enchantment registry.
package com.github.retrooper.packetevents.protocol.item.enchantment.type;

import com.github.retrooper.packetevents.protocol.mapper.MappedEntity;
import com.github.retrooper.packetevents.protocol.player.ClientVersion;
import com.github.retrooper.packetevents.resources.ResourceLocation;

/** Two entries of the same key are the same enchantment, whatever their ids. */
public final class EnchantmentType implements MappedEntity {
    private final ResourceLocation name;
    private final int id;
    private final EnchantmentDefinition definition;

    EnchantmentType(ResourceLocation name, int id, EnchantmentDefinition definition) {
        this.name = name;
        this.id = id;
        this.definition = definition;
    }

    /**
     * The entry of a registry that the server sent, with the id it has there: the built-in
     * entry's definition, or none when the stand-in has no built-in entry of that key.
     */
    public static EnchantmentType withId(ResourceLocation name, EnchantmentType builtIn, int id) {
        return new EnchantmentType(name, id, builtIn == null ? null : builtIn.definition);
    }

    @Override
    public ResourceLocation getName() {
        return name;
    }

    @Override
    public int getId(ClientVersion version) {
        return id;
    }

    public EnchantmentDefinition getDefinition() {
        return definition;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof EnchantmentType other && other.name.equals(name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name.toString();
    }
}

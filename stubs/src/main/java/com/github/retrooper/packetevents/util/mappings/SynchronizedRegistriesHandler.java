// Stand-in for the PacketEvents library: the registries that the server sends to each client.
package com.github.retrooper.packetevents.util.mappings;

import com.github.retrooper.packetevents.protocol.item.enchantment.type.EnchantmentType;
import com.github.retrooper.packetevents.protocol.item.enchantment.type.EnchantmentTypes;
import com.github.retrooper.packetevents.protocol.mapper.MappedEntity;
import com.github.retrooper.packetevents.resources.ResourceLocation;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class SynchronizedRegistriesHandler {
    private static final Map<ResourceLocation, RegistryEntry<?>> ENTRIES = Map.of(
            EnchantmentTypes.REGISTRY.getRegistryKey(),
            new RegistryEntry<>(EnchantmentTypes.REGISTRY, EnchantmentType::withId));

    private SynchronizedRegistriesHandler() {
    }

    /** The entry of a synchronized registry, or null when the stand-in has none of that key. */
    public static RegistryEntry<?> getRegistryEntry(ResourceLocation registryKey) {
        return ENTRIES.get(registryKey);
    }

    /** Makes an entry of the registry with a new id from a built-in entry, or null when unknown. */
    public interface Copier<T> {
        T copy(ResourceLocation name, T builtIn, int id);
    }

    public static final class RegistryEntry<T extends MappedEntity> {
        private final IRegistry<T> baseRegistry;
        private final Copier<T> copier;

        RegistryEntry(IRegistry<T> baseRegistry, Copier<T> copier) {
            this.baseRegistry = baseRegistry;
            this.copier = copier;
        }

        /** The registry as the server has it built in. */
        public IRegistry<T> getBaseRegistry() {
            return baseRegistry;
        }

        /**
         * The registry that a client holds after the server sent these elements: the i-th element
         * gets id i; its properties come from the built-in entry of the same key.
         */
        public IRegistry<T> createFromElements(List<RegistryElement> elements, PacketWrapper<?> source) {
            List<T> entries = new ArrayList<>(elements.size());
            for (RegistryElement element : elements)
                entries.add(copier.copy(element.id(), baseRegistry.getByName(element.id()), entries.size()));
            return new SimpleRegistry<>(baseRegistry.getRegistryKey(), entries);
        }
    }
}

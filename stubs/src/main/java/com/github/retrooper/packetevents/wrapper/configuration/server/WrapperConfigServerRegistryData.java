// Stand-in for the PacketEvents library: the entries of one synchronized registry, sent while the
// client is configured. Layout: the registry key, a VarInt count, then each entry: its key and an
// optional NBT tag of its data.
package com.github.retrooper.packetevents.wrapper.configuration.server;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.resources.ResourceLocation;
import com.github.retrooper.packetevents.util.mappings.RegistryElement;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

import java.util.List;
import java.util.Optional;

public final class WrapperConfigServerRegistryData extends PacketWrapper<WrapperConfigServerRegistryData> {
    private ResourceLocation registryKey;
    private List<RegistryElement> elements;

    public WrapperConfigServerRegistryData(ResourceLocation registryKey, List<RegistryElement> elements) {
        super(PacketType.Configuration.Server.REGISTRY_DATA);
        this.registryKey = registryKey;
        this.elements = elements;
    }

    @Override
    public void read() {
        registryKey = readIdentifier();
        elements = readList(w -> new RegistryElement(w.readIdentifier(), w.readOptional(PacketWrapper::readNBT).orElse(null)));
    }

    @Override
    public void write() {
        writeIdentifier(registryKey);
        writeList(elements, (w, element) -> {
            w.writeIdentifier(element.id());
            w.writeOptional(Optional.ofNullable(element.data()), PacketWrapper::writeBytes);
        });
    }

    public ResourceLocation getRegistryKey() {
        return registryKey;
    }

    public List<RegistryElement> getElements() {
        return elements;
    }

    public void setElements(List<RegistryElement> elements) {
        this.elements = elements;
    }
}

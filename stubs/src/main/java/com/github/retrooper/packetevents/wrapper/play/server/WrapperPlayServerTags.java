// Stand-in for the PacketEvents library: the tags of the server's registries (the tag update of the
// play phase). Layout: a VarInt count of registries, each: its key and a VarInt count of its tags,
// each: its name and the VarInt ids of its entries in that registry.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.resources.ResourceLocation;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class WrapperPlayServerTags extends PacketWrapper<WrapperPlayServerTags> {
    private Map<ResourceLocation, List<Tag>> tags;

    public WrapperPlayServerTags(Map<ResourceLocation, List<Tag>> tags) {
        super(PacketType.Play.Server.UPDATE_TAGS);
        this.tags = tags;
    }

    @Override
    public void read() {
        int registries = readVarInt();
        tags = new LinkedHashMap<>();
        for (int i = 0; i < registries; i++) {
            tags.put(readIdentifier(), readList(w -> new Tag(w.readIdentifier(), w.readVarIntArray())));
        }
    }

    @Override
    public void write() {
        writeVarInt(tags.size());
        tags.forEach((registry, registryTags) -> {
            writeIdentifier(registry);
            writeList(registryTags, (w, tag) -> {
                w.writeIdentifier(tag.getKey());
                w.writeVarIntArray(tag.getValues());
            });
        });
    }

    /** The tags by registry. */
    public Map<ResourceLocation, List<Tag>> getTags() {
        return tags;
    }

    /** One tag: its name and the ids of its entries. */
    public static final class Tag {
        private final ResourceLocation key;
        private final int[] values;

        public Tag(ResourceLocation key, int[] values) {
            this.key = key;
            this.values = values;
        }

        public ResourceLocation getKey() {
            return key;
        }

        public int[] getValues() {
            return values;
        }
    }
}

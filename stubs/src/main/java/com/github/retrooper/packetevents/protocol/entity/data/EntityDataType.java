// Stand-in for the PacketEvents library: the type of an entity metadata value and its codec.
package com.github.retrooper.packetevents.protocol.entity.data;

import com.github.retrooper.packetevents.protocol.player.ClientVersion;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

import java.util.function.BiConsumer;
import java.util.function.Function;

public final class EntityDataType<T> {
    private final String name;
    private final int id;
    private final Function<PacketWrapper<?>, T> reader;
    private final BiConsumer<PacketWrapper<?>, T> writer;

    EntityDataType(String name, int id, Function<PacketWrapper<?>, T> reader, BiConsumer<PacketWrapper<?>, T> writer) {
        this.name = name;
        this.id = id;
        this.reader = reader;
        this.writer = writer;
    }

    public String getName() {
        return name;
    }

    public int getId(ClientVersion version) {
        return id;
    }

    public T read(PacketWrapper<?> wrapper) {
        return reader.apply(wrapper);
    }

    public void write(PacketWrapper<?> wrapper, T value) {
        writer.accept(wrapper, value);
    }

    @Override
    public String toString() {
        return name;
    }
}

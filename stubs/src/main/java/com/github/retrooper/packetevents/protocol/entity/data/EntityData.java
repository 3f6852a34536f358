// Stand-in for the PacketEvents library: one entity metadata entry (index, type, value).
package com.github.retrooper.packetevents.protocol.entity.data;

import com.github.retrooper.packetevents.wrapper.PacketWrapper;

import java.util.Objects;

public final class EntityData<T> {
    private final int index;
    private final EntityDataType<T> type;
    private final T value;

    public EntityData(int index, EntityDataType<T> type, T value) {
        this.index = index;
        this.type = type;
        this.value = value;
    }

    public int getIndex() {
        return index;
    }

    public EntityDataType<T> getType() {
        return type;
    }

    public T getValue() {
        return value;
    }

    /** Writes the value with its type's codec. */
    public void writeValue(PacketWrapper<?> wrapper) {
        type.write(wrapper, value);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof EntityData<?> other && other.index == index && other.type == type
                && Objects.equals(other.value, value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(index, type, value);
    }

    @Override
    public String toString() {
        return "EntityData{" + index + ", " + type + ", " + value + "}";
    }
}

// Stand-in for the PacketEvents library: the base of every packet wrapper.
package com.github.retrooper.packetevents.wrapper;

import com.github.retrooper.packetevents.event.ProtocolPacketEvent;
import com.github.retrooper.packetevents.manager.server.ServerVersion;
import com.github.retrooper.packetevents.netty.buffer.ByteBufHelper;
import com.github.retrooper.packetevents.protocol.entity.data.EntityData;
import com.github.retrooper.packetevents.protocol.entity.data.EntityDataType;
import com.github.retrooper.packetevents.protocol.entity.data.EntityDataTypes;
import com.github.retrooper.packetevents.protocol.packettype.PacketTypeCommon;
import com.github.retrooper.packetevents.protocol.packettype.PacketTypeData;
import com.github.retrooper.packetevents.protocol.player.ClientVersion;
import com.github.retrooper.packetevents.resources.ResourceLocation;
import com.github.retrooper.packetevents.util.Vector3d;
import com.github.retrooper.packetevents.util.Vector3f;
import com.github.retrooper.packetevents.util.Vector3i;
import com.github.retrooper.packetevents.util.mappings.IRegistryHolder;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Function;

/**
 * A packet's fields over a netty ByteBuf, in the wire format of the one protocol version this
 * stand-in speaks (ServerVersion.LATEST).
 *
 * Shape:
 * - A subclass overrides read() (fill the fields from the buffer) and write() (put the fields into
 *   the buffer), using the readX/writeX primitives below. The buffer holds the packet body, after
 *   the packet id.
 * - From an event: {@code new WrapperX(event)} calls {@link #PacketWrapper(ProtocolPacketEvent)},
 *   which takes the event's buffer (already past the packet id), its versions and user, runs
 *   read() and records itself as the event's last used wrapper. The event's reader index moves.
 *   As read() runs inside the super constructor, a field that read() fills must have no
 *   initializer in the subclass (it would overwrite what was read).
 * - From fields, for sending: {@code super(PacketType.Play.Server.X)} and the subclass keeps its
 *   fields; User.sendPacket (or {@link #encode()}) writes the id and then calls write().
 * - For reading raw bytes: {@code super(type)}, then setBuffer(buf), setClientVersion,
 *   setServerVersion, setRegistryHolder, read().
 */
public class PacketWrapper<T extends PacketWrapper<T>> {
    protected Object buffer;
    private final PacketTypeData packetTypeData;
    protected ClientVersion clientVersion = ClientVersion.LATEST;
    protected ServerVersion serverVersion = ServerVersion.LATEST;
    private IRegistryHolder registryHolder;

    public PacketWrapper(PacketTypeCommon packetType) {
        this.packetTypeData = new PacketTypeData(packetType,
                packetType == null ? -1 : packetType.getId(ClientVersion.LATEST));
    }

    /** Reads the event's packet: the event's buffer stands after the packet id. */
    public PacketWrapper(ProtocolPacketEvent event) {
        this.packetTypeData = new PacketTypeData(event.getPacketType(), event.getPacketId());
        this.buffer = event.getByteBuf();
        this.serverVersion = event.getServerVersion();
        this.clientVersion = event.getUser().getClientVersion();
        this.registryHolder = event.getUser();
        read();
        event.setLastUsedWrapper(this);
    }

    /** A wrapper of no known packet over a buffer, to read fields by hand. */
    protected PacketWrapper(Object buffer, ServerVersion serverVersion) {
        this.packetTypeData = new PacketTypeData(null, -1);
        this.buffer = buffer;
        this.serverVersion = serverVersion;
        this.clientVersion = serverVersion.toClientVersion();
    }

    public static PacketWrapper<?> createUniversalPacketWrapper(Object buffer, ServerVersion serverVersion) {
        return new PacketWrapper<>(buffer, serverVersion);
    }

    /** Fills the fields from the buffer; a packet without a body reads nothing. */
    public void read() {
    }

    /** Puts the fields into the buffer; a packet without a body writes nothing. */
    public void write() {
    }

    /** Writes the packet id and the body into a new buffer and returns it. */
    public ByteBuf encode() {
        ByteBuf out = Unpooled.buffer();
        this.buffer = out;
        writeVarInt(packetTypeData.getPacketId());
        write();
        return out;
    }

    public PacketTypeData getPacketTypeData() {
        return packetTypeData;
    }

    public void setBuffer(Object buffer) {
        this.buffer = buffer;
    }

    public ClientVersion getClientVersion() {
        return clientVersion;
    }

    public void setClientVersion(ClientVersion clientVersion) {
        this.clientVersion = clientVersion;
    }

    public ServerVersion getServerVersion() {
        return serverVersion;
    }

    public void setServerVersion(ServerVersion serverVersion) {
        this.serverVersion = serverVersion;
    }

    public IRegistryHolder getRegistryHolder() {
        return registryHolder;
    }

    public void setRegistryHolder(IRegistryHolder registryHolder) {
        this.registryHolder = registryHolder;
    }

    protected ByteBuf buf() {
        if (buffer == null) buffer = Unpooled.buffer();
        return (ByteBuf) buffer;
    }

    // Reading

    public byte readByte() {
        return buf().readByte();
    }

    public short readUnsignedByte() {
        return buf().readUnsignedByte();
    }

    public boolean readBoolean() {
        return buf().readBoolean();
    }

    public short readShort() {
        return buf().readShort();
    }

    public int readUnsignedShort() {
        return buf().readUnsignedShort();
    }

    public int readInt() {
        return buf().readInt();
    }

    public long readLong() {
        return buf().readLong();
    }

    public float readFloat() {
        return buf().readFloat();
    }

    public double readDouble() {
        return buf().readDouble();
    }

    public int readVarInt() {
        return ByteBufHelper.readVarInt(buf());
    }

    public long readVarLong() {
        long value = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 70) throw new IllegalStateException("VarLong too long");
            byte b = buf().readByte();
            value |= (long) (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
    }

    public String readString() {
        return readString(32767);
    }

    public String readString(int maxLength) {
        int length = readVarInt();
        if (length < 0 || length > maxLength * 3)
            throw new IllegalStateException("String length " + length + " out of bounds");
        byte[] bytes = new byte[length];
        buf().readBytes(bytes);
        String value = new String(bytes, StandardCharsets.UTF_8);
        if (value.length() > maxLength)
            throw new IllegalStateException("String longer than " + maxLength);
        return value;
    }

    public ResourceLocation readIdentifier() {
        return new ResourceLocation(readString(32767));
    }

    public UUID readUUID() {
        return new UUID(readLong(), readLong());
    }

    /** A block position packed into a long: x 26 bits, z 26 bits, y 12 bits. */
    public Vector3i readBlockPosition() {
        long packed = readLong();
        return new Vector3i((int) (packed >> 38), (int) (packed << 52 >> 52), (int) (packed << 26 >> 38));
    }

    public Vector3d readVector3d() {
        return new Vector3d(readDouble(), readDouble(), readDouble());
    }

    public Vector3f readVector3f() {
        return new Vector3f(readFloat(), readFloat(), readFloat());
    }

    public byte[] readBytes(int length) {
        byte[] bytes = new byte[length];
        buf().readBytes(bytes);
        return bytes;
    }

    public byte[] readByteArray() {
        return readBytes(readVarInt());
    }

    public long[] readLongArray() {
        long[] values = new long[readVarInt()];
        for (int i = 0; i < values.length; i++) values[i] = readLong();
        return values;
    }

    public int[] readVarIntArray() {
        int[] values = new int[readVarInt()];
        for (int i = 0; i < values.length; i++) values[i] = readVarInt();
        return values;
    }

    public <R> Optional<R> readOptional(Function<PacketWrapper<?>, R> reader) {
        return readBoolean() ? Optional.of(reader.apply(this)) : Optional.empty();
    }

    public <R> List<R> readList(Function<PacketWrapper<?>, R> reader) {
        int count = readVarInt();
        List<R> list = new ArrayList<>(Math.max(0, Math.min(count, 1024)));
        for (int i = 0; i < count; i++) list.add(reader.apply(this));
        return list;
    }

    public <E extends Enum<E>> E readEnum(E[] values) {
        return values[readVarInt()];
    }

    /**
     * Reads one network NBT tag (a type byte and its unnamed payload) and returns its bytes, type
     * byte included. A type byte of 0 is an empty tag.
     */
    public byte[] readNBT() {
        ByteBuf b = buf();
        int start = b.readerIndex();
        byte type = b.readByte();
        if (type != 0) skipTag(b, type, 0);
        byte[] bytes = new byte[b.readerIndex() - start];
        b.getBytes(start, bytes);
        return bytes;
    }

    private static void skipTag(ByteBuf b, byte type, int depth) {
        if (depth > 512) throw new IllegalStateException("NBT too deep");
        switch (type) {
            case 1 -> b.skipBytes(1);
            case 2 -> b.skipBytes(2);
            case 3, 5 -> b.skipBytes(4);
            case 4, 6 -> b.skipBytes(8);
            case 7 -> b.skipBytes(b.readInt());
            case 8 -> b.skipBytes(b.readUnsignedShort());
            case 9 -> {
                byte element = b.readByte();
                int count = b.readInt();
                for (int i = 0; i < count; i++) skipTag(b, element, depth + 1);
            }
            case 10 -> {
                byte next;
                while ((next = b.readByte()) != 0) {
                    b.skipBytes(b.readUnsignedShort());
                    skipTag(b, next, depth + 1);
                }
            }
            case 11 -> b.skipBytes(b.readInt() * 4);
            case 12 -> b.skipBytes(b.readInt() * 8);
            default -> throw new IllegalStateException("Unknown NBT tag type " + type);
        }
    }

    /** Entity metadata: entries of index byte, type id and value, ended by index 0xFF. */
    public List<EntityData<?>> readEntityMetadata() {
        List<EntityData<?>> list = new ArrayList<>();
        short index;
        while ((index = readUnsignedByte()) != 0xFF) {
            EntityDataType<?> type = EntityDataTypes.getById(clientVersion, readVarInt());
            if (type == null) throw new IllegalStateException("Unknown entity data type at index " + index);
            list.add(readEntityData(index, type));
        }
        return list;
    }

    private <V> EntityData<V> readEntityData(int index, EntityDataType<V> type) {
        return new EntityData<>(index, type, type.read(this));
    }

    // Writing

    public void writeByte(int value) {
        buf().writeByte(value);
    }

    public void writeBoolean(boolean value) {
        buf().writeBoolean(value);
    }

    public void writeShort(int value) {
        buf().writeShort(value);
    }

    public void writeInt(int value) {
        buf().writeInt(value);
    }

    public void writeLong(long value) {
        buf().writeLong(value);
    }

    public void writeFloat(float value) {
        buf().writeFloat(value);
    }

    public void writeDouble(double value) {
        buf().writeDouble(value);
    }

    public void writeVarInt(int value) {
        while ((value & ~0x7F) != 0) {
            buf().writeByte((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        buf().writeByte(value);
    }

    public void writeVarLong(long value) {
        while ((value & ~0x7FL) != 0) {
            buf().writeByte((int) (value & 0x7F) | 0x80);
            value >>>= 7;
        }
        buf().writeByte((int) value);
    }

    public void writeString(String value) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        writeVarInt(bytes.length);
        buf().writeBytes(bytes);
    }

    public void writeIdentifier(ResourceLocation value) {
        writeString(value.toString());
    }

    public void writeUUID(UUID value) {
        writeLong(value.getMostSignificantBits());
        writeLong(value.getLeastSignificantBits());
    }

    public void writeBlockPosition(Vector3i position) {
        writeLong(((long) (position.x & 0x3FFFFFF) << 38) | ((long) (position.z & 0x3FFFFFF) << 12)
                | (position.y & 0xFFF));
    }

    public void writeVector3d(Vector3d value) {
        writeDouble(value.x);
        writeDouble(value.y);
        writeDouble(value.z);
    }

    public void writeVector3f(Vector3f value) {
        writeFloat(value.x);
        writeFloat(value.y);
        writeFloat(value.z);
    }

    public void writeBytes(byte[] bytes) {
        buf().writeBytes(bytes);
    }

    public void writeLongArray(long[] values) {
        writeVarInt(values.length);
        for (long value : values) writeLong(value);
    }

    public void writeVarIntArray(int[] values) {
        writeVarInt(values.length);
        for (int value : values) writeVarInt(value);
    }

    public <R> void writeOptional(Optional<R> value, BiConsumer<PacketWrapper<?>, R> writer) {
        writeBoolean(value.isPresent());
        value.ifPresent(v -> writer.accept(this, v));
    }

    public <R> void writeList(List<R> list, BiConsumer<PacketWrapper<?>, R> writer) {
        writeVarInt(list.size());
        for (R value : list) writer.accept(this, value);
    }

    public void writeEnum(Enum<?> value) {
        writeVarInt(value.ordinal());
    }

    public void writeEntityMetadata(List<EntityData<?>> list) {
        for (EntityData<?> data : list) {
            writeByte(data.getIndex());
            writeVarInt(data.getType().getId(clientVersion));
            data.writeValue(this);
        }
        writeByte(0xFF);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + packetTypeData.getPacketType() + "]";
    }
}

// Stand-in for the PacketEvents library: one client connection.
package com.github.retrooper.packetevents.protocol.player;

import com.github.retrooper.packetevents.PacketEvents;
import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.manager.server.ServerVersion;
import com.github.retrooper.packetevents.protocol.ConnectionState;
import com.github.retrooper.packetevents.resources.ResourceLocation;
import com.github.retrooper.packetevents.util.mappings.IRegistry;
import com.github.retrooper.packetevents.util.mappings.IRegistryHolder;
import com.github.retrooper.packetevents.util.mappings.SynchronizedRegistriesHandler;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

/**
 * A connection: who it is, its channel, its version and phase. sendPacket writes the wrapper
 * (packet id, then body), passes it to the packet listeners as a send event and, unless one
 * cancels it, hands the bytes to the {@link Output} that the server set with
 * {@link #setOutput(Output)}.
 */
public final class User implements IRegistryHolder {
    /** Where the packets that are sent to users go: the stand-in server sets it. */
    public interface Output {
        /** bytes hold the packet id and then the body, read from index 0. */
        void send(User user, PacketWrapper<?> wrapper, ByteBuf bytes);
    }

    private static volatile Output output;

    private final Object channel;
    private final UUID uuid;
    private final String name;
    private final ClientVersion clientVersion;
    private volatile int entityId = -1;
    private volatile ConnectionState decoderState = ConnectionState.PLAY;
    private volatile ConnectionState encoderState = ConnectionState.PLAY;

    public User(Object channel, UUID uuid, String name, ClientVersion clientVersion) {
        this.channel = channel;
        this.uuid = uuid;
        this.name = name;
        this.clientVersion = clientVersion;
    }

    public static void setOutput(Output out) {
        output = out;
    }

    public UUID getUUID() {
        return uuid;
    }

    public String getName() {
        return name;
    }

    public int getEntityId() {
        return entityId;
    }

    public void setEntityId(int entityId) {
        this.entityId = entityId;
    }

    public Object getChannel() {
        return channel;
    }

    public ClientVersion getClientVersion() {
        return clientVersion;
    }

    public ServerVersion getServerVersion() {
        return PacketEvents.getAPI().getServerManager().getVersion();
    }

    public ConnectionState getDecoderState() {
        return decoderState;
    }

    public ConnectionState getEncoderState() {
        return encoderState;
    }

    /** Sets both directions to the same phase. */
    public void setConnectionState(ConnectionState state) {
        this.decoderState = state;
        this.encoderState = state;
    }

    public void sendPacket(PacketWrapper<?> wrapper) {
        wrapper.setClientVersion(clientVersion);
        wrapper.setServerVersion(getServerVersion());
        wrapper.setRegistryHolder(this);
        ByteBuf bytes = wrapper.encode();
        PacketSendEvent event = new PacketSendEvent(this,
                PacketEvents.getAPI().getPlayerManager().getPlayer(this), bytes.duplicate());
        event.setLastUsedWrapper(wrapper);
        PacketEvents.getAPI().getEventManager().callEvent(event);
        Output out = output;
        if (event.isCancelled() || out == null) {
            bytes.release();
            return;
        }
        out.send(this, wrapper, bytes);
    }

    /** The server's copy of a synchronized registry: the built-in entries of that registry. */
    @Override
    public IRegistry<?> getRegistry(ResourceLocation registryKey, ClientVersion version) {
        SynchronizedRegistriesHandler.RegistryEntry<?> entry =
                SynchronizedRegistriesHandler.getRegistryEntry(registryKey);
        return entry == null ? null : entry.getBaseRegistry();
    }

    @Override
    public String toString() {
        return "User[" + name + ", " + uuid + "]";
    }
}

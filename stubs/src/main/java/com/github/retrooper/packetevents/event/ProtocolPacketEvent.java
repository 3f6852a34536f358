// Stand-in for the PacketEvents library: a packet passing through a user's connection.
package com.github.retrooper.packetevents.event;

import com.github.retrooper.packetevents.manager.server.ServerVersion;
import com.github.retrooper.packetevents.netty.buffer.ByteBufHelper;
import com.github.retrooper.packetevents.protocol.ConnectionState;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.packettype.PacketTypeCommon;
import com.github.retrooper.packetevents.protocol.player.ClientVersion;
import com.github.retrooper.packetevents.protocol.player.User;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

/**
 * The event holds the packet as bytes: its buffer starts with the packet id, which the
 * constructor reads, so the reader index stands at the packet's body. The packet type is looked
 * up from the id, the user's phase and the direction.
 */
public abstract class ProtocolPacketEvent {
    private final User user;
    private final Object player;
    private final Object byteBuf;
    private final int packetId;
    private final PacketTypeCommon packetType;
    private boolean cancelled;
    private PacketWrapper<?> lastUsedWrapper;

    protected ProtocolPacketEvent(boolean serverbound, User user, Object player, Object byteBuf) {
        this.user = user;
        this.player = player;
        this.byteBuf = byteBuf;
        int id = ByteBufHelper.readVarInt(byteBuf);
        this.packetId = id;
        ClientVersion version = user.getClientVersion();
        ConnectionState state = serverbound ? user.getDecoderState() : user.getEncoderState();
        if (state == ConnectionState.CONFIGURATION)
            packetType = serverbound ? PacketType.Configuration.Client.getById(version, id)
                    : PacketType.Configuration.Server.getById(version, id);
        else if (state == ConnectionState.PLAY)
            packetType = serverbound ? PacketType.Play.Client.getById(version, id)
                    : PacketType.Play.Server.getById(version, id);
        else
            packetType = null;
    }

    public User getUser() {
        return user;
    }

    /** The server's player object of this connection, or null before there is one. */
    @SuppressWarnings("unchecked")
    public <T> T getPlayer() {
        return (T) player;
    }

    public Object getByteBuf() {
        return byteBuf;
    }

    public int getPacketId() {
        return packetId;
    }

    /** The packet's type, or null when the stand-in does not know the id. */
    public PacketTypeCommon getPacketType() {
        return packetType;
    }

    public ServerVersion getServerVersion() {
        return user.getServerVersion();
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    public PacketWrapper<?> getLastUsedWrapper() {
        return lastUsedWrapper;
    }

    public void setLastUsedWrapper(PacketWrapper<?> wrapper) {
        this.lastUsedWrapper = wrapper;
    }
}

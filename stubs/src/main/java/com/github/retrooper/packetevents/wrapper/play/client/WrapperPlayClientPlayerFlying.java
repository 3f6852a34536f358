// Stand-in for the PacketEvents library: the client's movement packet, and the base of the three
// that also carry a position, a rotation or both. The body holds the position (three doubles) if
// the packet carries one, the rotation (yaw, pitch) if it carries one, then a flag byte: bit 0
// on ground, bit 1 horizontal collision.
package com.github.retrooper.packetevents.wrapper.play.client;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.packettype.PacketTypeCommon;
import com.github.retrooper.packetevents.protocol.world.Location;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public class WrapperPlayClientPlayerFlying extends PacketWrapper<WrapperPlayClientPlayerFlying> {
    private final boolean positionChanged;
    private final boolean rotationChanged;
    private Location location;
    private boolean onGround;
    private boolean horizontalCollision;

    /** Neither position nor rotation: only the ground flag. */
    public WrapperPlayClientPlayerFlying(boolean onGround) {
        this(PacketType.Play.Client.PLAYER_FLYING, false, false, new Location(0, 0, 0, 0, 0), onGround);
    }

    protected WrapperPlayClientPlayerFlying(PacketTypeCommon type, boolean positionChanged, boolean rotationChanged,
                                            Location location, boolean onGround) {
        super(type);
        this.positionChanged = positionChanged;
        this.rotationChanged = rotationChanged;
        this.location = location;
        this.onGround = onGround;
    }

    @Override
    public void read() {
        double x = 0, y = 0, z = 0;
        float yaw = 0, pitch = 0;
        if (positionChanged) {
            x = readDouble();
            y = readDouble();
            z = readDouble();
        }
        if (rotationChanged) {
            yaw = readFloat();
            pitch = readFloat();
        }
        location = new Location(x, y, z, yaw, pitch);
        int flags = readUnsignedByte();
        onGround = (flags & 1) != 0;
        horizontalCollision = (flags & 2) != 0;
    }

    @Override
    public void write() {
        if (positionChanged) {
            writeDouble(location.getX());
            writeDouble(location.getY());
            writeDouble(location.getZ());
        }
        if (rotationChanged) {
            writeFloat(location.getYaw());
            writeFloat(location.getPitch());
        }
        writeByte((onGround ? 1 : 0) | (horizontalCollision ? 2 : 0));
    }

    /** The position and rotation; the parts this packet does not carry read 0. */
    public Location getLocation() {
        return location;
    }

    public boolean isOnGround() {
        return onGround;
    }

    public boolean isHorizontalCollision() {
        return horizontalCollision;
    }

    public boolean hasPositionChanged() {
        return positionChanged;
    }

    public boolean hasRotationChanged() {
        return rotationChanged;
    }
}

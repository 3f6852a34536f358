// Stand-in for the PacketEvents library: the player's abilities as the server tells the client. The
// body is one byte of flags (invulnerable 1, flying 2, flight allowed 4, instant break 8), the fly
// speed and the walk speed (which also sets the field of view) as floats.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public final class WrapperPlayServerPlayerAbilities extends PacketWrapper<WrapperPlayServerPlayerAbilities> {
    private boolean invulnerable;
    private boolean flying;
    private boolean flightAllowed;
    private boolean instantBreak;
    private float flySpeed;
    private float walkSpeed;

    public WrapperPlayServerPlayerAbilities(boolean invulnerable, boolean flying, boolean flightAllowed,
                                            boolean instantBreak, float flySpeed, float walkSpeed) {
        super(PacketType.Play.Server.PLAYER_ABILITIES);
        this.invulnerable = invulnerable;
        this.flying = flying;
        this.flightAllowed = flightAllowed;
        this.instantBreak = instantBreak;
        this.flySpeed = flySpeed;
        this.walkSpeed = walkSpeed;
    }

    @Override
    public void read() {
        int flags = readUnsignedByte();
        invulnerable = (flags & 1) != 0;
        flying = (flags & 2) != 0;
        flightAllowed = (flags & 4) != 0;
        instantBreak = (flags & 8) != 0;
        flySpeed = readFloat();
        walkSpeed = readFloat();
    }

    @Override
    public void write() {
        writeByte((invulnerable ? 1 : 0) | (flying ? 2 : 0) | (flightAllowed ? 4 : 0) | (instantBreak ? 8 : 0));
        writeFloat(flySpeed);
        writeFloat(walkSpeed);
    }

    public boolean isFlying() {
        return flying;
    }

    public boolean isFlightAllowed() {
        return flightAllowed;
    }

    public float getFlySpeed() {
        return flySpeed;
    }
}

// Stand-in for the PacketEvents library: the keys of the client's movement input, sent when they
// change. The body is one byte of flags: forward 1, backward 2, left 4, right 8, jump 16, shift 32,
// sprint 64.
package com.github.retrooper.packetevents.wrapper.play.client;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public final class WrapperPlayClientPlayerInput extends PacketWrapper<WrapperPlayClientPlayerInput> {
    private boolean forward;
    private boolean backward;
    private boolean left;
    private boolean right;
    private boolean jump;
    private boolean shift;
    private boolean sprint;

    public WrapperPlayClientPlayerInput(boolean forward, boolean backward, boolean left, boolean right,
                                        boolean jump, boolean shift, boolean sprint) {
        super(PacketType.Play.Client.PLAYER_INPUT);
        this.forward = forward;
        this.backward = backward;
        this.left = left;
        this.right = right;
        this.jump = jump;
        this.shift = shift;
        this.sprint = sprint;
    }

    @Override
    public void read() {
        int flags = readUnsignedByte();
        forward = (flags & 1) != 0;
        backward = (flags & 2) != 0;
        left = (flags & 4) != 0;
        right = (flags & 8) != 0;
        jump = (flags & 16) != 0;
        shift = (flags & 32) != 0;
        sprint = (flags & 64) != 0;
    }

    @Override
    public void write() {
        writeByte((forward ? 1 : 0) | (backward ? 2 : 0) | (left ? 4 : 0) | (right ? 8 : 0) | (jump ? 16 : 0)
                | (shift ? 32 : 0) | (sprint ? 64 : 0));
    }

    public boolean isForward() {
        return forward;
    }

    public boolean isBackward() {
        return backward;
    }

    public boolean isLeft() {
        return left;
    }

    public boolean isRight() {
        return right;
    }

    public boolean isJump() {
        return jump;
    }

    public boolean isShift() {
        return shift;
    }

    public boolean isSprint() {
        return sprint;
    }
}

// Stand-in for the PacketEvents library: a change of game state (rain starting or ending, the rain
// and thunder levels, the player's game mode: its id as the value) with its value.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public final class WrapperPlayServerChangeGameState extends PacketWrapper<WrapperPlayServerChangeGameState> {
    private Reason reason;
    private float value;

    public WrapperPlayServerChangeGameState(Reason reason, float value) {
        super(PacketType.Play.Server.CHANGE_GAME_STATE);
        this.reason = reason;
        this.value = value;
    }

    @Override
    public void read() {
        reason = readEnum(Reason.values());
        value = readFloat();
    }

    @Override
    public void write() {
        writeEnum(reason);
        writeFloat(value);
    }

    public Reason getReason() {
        return reason;
    }

    public float getValue() {
        return value;
    }

    public enum Reason {
        END_RAINING, BEGIN_RAINING, RAIN_LEVEL_CHANGE, THUNDER_LEVEL_CHANGE, CHANGE_GAME_MODE
    }
}

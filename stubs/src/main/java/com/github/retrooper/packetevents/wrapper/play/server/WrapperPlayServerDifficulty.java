// Stand-in for the PacketEvents library: the world's difficulty and whether it is locked.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.world.Difficulty;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public final class WrapperPlayServerDifficulty extends PacketWrapper<WrapperPlayServerDifficulty> {
    private Difficulty difficulty;
    private boolean locked;

    public WrapperPlayServerDifficulty(Difficulty difficulty, boolean locked) {
        super(PacketType.Play.Server.SERVER_DIFFICULTY);
        this.difficulty = difficulty;
        this.locked = locked;
    }

    @Override
    public void read() {
        difficulty = readEnum(Difficulty.values());
        locked = readBoolean();
    }

    @Override
    public void write() {
        writeEnum(difficulty);
        writeBoolean(locked);
    }

    public Difficulty getDifficulty() {
        return difficulty;
    }

    public boolean isLocked() {
        return locked;
    }
}

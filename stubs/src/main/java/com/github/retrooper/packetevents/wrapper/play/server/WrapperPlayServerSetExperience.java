// Stand-in for the PacketEvents library: the player's experience: the bar's progress to the next
// level, the level and the total experience.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public final class WrapperPlayServerSetExperience extends PacketWrapper<WrapperPlayServerSetExperience> {
    private float experienceBar;
    private int level;
    private int totalExperience;

    public WrapperPlayServerSetExperience(float experienceBar, int level, int totalExperience) {
        super(PacketType.Play.Server.SET_EXPERIENCE);
        this.experienceBar = experienceBar;
        this.level = level;
        this.totalExperience = totalExperience;
    }

    @Override
    public void read() {
        experienceBar = readFloat();
        level = readVarInt();
        totalExperience = readVarInt();
    }

    @Override
    public void write() {
        writeFloat(experienceBar);
        writeVarInt(level);
        writeVarInt(totalExperience);
    }

    public int getLevel() {
        return level;
    }
}

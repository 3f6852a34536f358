// Stand-in for the PacketEvents library: the world's age and the state of each world clock.
// Layout: the age as a long, a VarInt clock count, then each clock: its name, total ticks,
// partial tick and rate.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.resources.ResourceLocation;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

import java.util.LinkedHashMap;
import java.util.Map;

public final class WrapperPlayServerTimeUpdate extends PacketWrapper<WrapperPlayServerTimeUpdate> {
    private long worldAge;
    private Map<WorldClock, ClockUpdate> clockUpdates;

    public WrapperPlayServerTimeUpdate(long worldAge, Map<WorldClock, ClockUpdate> clockUpdates) {
        super(PacketType.Play.Server.TIME_UPDATE);
        this.worldAge = worldAge;
        this.clockUpdates = clockUpdates;
    }

    @Override
    public void read() {
        worldAge = readLong();
        clockUpdates = new LinkedHashMap<>();
        for (int count = readVarInt(); count > 0; count--)
            clockUpdates.put(new WorldClock(readIdentifier()), new ClockUpdate(readLong(), readFloat(), readFloat()));
    }

    @Override
    public void write() {
        writeLong(worldAge);
        writeVarInt(clockUpdates.size());
        clockUpdates.forEach((clock, update) -> {
            writeIdentifier(clock.getName());
            writeLong(update.getTotalTicks());
            writeFloat(update.getPartialTick());
            writeFloat(update.getRate());
        });
    }

    public long getWorldAge() {
        return worldAge;
    }

    public Map<WorldClock, ClockUpdate> getClockUpdates() {
        return clockUpdates;
    }

    /** A world clock, named by its registry key. */
    public record WorldClock(ResourceLocation name) {
        public ResourceLocation getName() {
            return name;
        }
    }

    /** A clock's ticks so far, the fraction of the current tick, and how fast it runs. */
    public record ClockUpdate(long totalTicks, float partialTick, float rate) {
        public long getTotalTicks() {
            return totalTicks;
        }

        public float getPartialTick() {
            return partialTick;
        }

        public float getRate() {
            return rate;
        }
    }
}

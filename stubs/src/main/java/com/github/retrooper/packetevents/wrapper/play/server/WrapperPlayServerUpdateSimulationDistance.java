// Stand-in for the PacketEvents library: the simulation distance in chunks.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public final class WrapperPlayServerUpdateSimulationDistance extends PacketWrapper<WrapperPlayServerUpdateSimulationDistance> {
    private int simulationDistance;

    public WrapperPlayServerUpdateSimulationDistance(int simulationDistance) {
        super(PacketType.Play.Server.UPDATE_SIMULATION_DISTANCE);
        this.simulationDistance = simulationDistance;
    }

    @Override
    public void read() {
        simulationDistance = readVarInt();
    }

    @Override
    public void write() {
        writeVarInt(simulationDistance);
    }

    public int getSimulationDistance() {
        return simulationDistance;
    }
}

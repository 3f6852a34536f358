// Stand-in for the PacketEvents library: sets the entity the client's camera follows.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public final class WrapperPlayServerCamera extends PacketWrapper<WrapperPlayServerCamera> {
    private int cameraId;

    public WrapperPlayServerCamera(int cameraId) {
        super(PacketType.Play.Server.CAMERA);
        this.cameraId = cameraId;
    }

    @Override
    public void read() {
        cameraId = readVarInt();
    }

    @Override
    public void write() {
        writeVarInt(cameraId);
    }

    public int getCameraId() {
        return cameraId;
    }
}

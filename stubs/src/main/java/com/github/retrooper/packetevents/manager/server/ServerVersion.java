// Stand-in for the PacketEvents library: the server's protocol version.
package com.github.retrooper.packetevents.manager.server;

import com.github.retrooper.packetevents.protocol.player.ClientVersion;

/** The stand-in speaks one protocol version, so there is one constant. */
public enum ServerVersion {
    V_26_1(775);

    public static final ServerVersion LATEST = V_26_1;

    private final int protocolVersion;

    ServerVersion(int protocolVersion) {
        this.protocolVersion = protocolVersion;
    }

    public int getProtocolVersion() {
        return protocolVersion;
    }

    public ClientVersion toClientVersion() {
        return ClientVersion.getById(protocolVersion);
    }
}

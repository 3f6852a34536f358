// Stand-in for the PacketEvents library: a client's protocol version.
package com.github.retrooper.packetevents.protocol.player;

/** The stand-in speaks one protocol version, so there is one constant. */
public enum ClientVersion {
    V_26_1(775);

    public static final ClientVersion LATEST = V_26_1;

    private final int protocolVersion;

    ClientVersion(int protocolVersion) {
        this.protocolVersion = protocolVersion;
    }

    public int getProtocolVersion() {
        return protocolVersion;
    }

    /** The version of the given protocol number, or null when the stand-in does not speak it. */
    public static ClientVersion getById(int protocolVersion) {
        for (ClientVersion version : values())
            if (version.protocolVersion == protocolVersion) return version;
        return null;
    }
}

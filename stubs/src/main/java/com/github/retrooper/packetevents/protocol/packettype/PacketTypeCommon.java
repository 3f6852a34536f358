// Stand-in for the PacketEvents library: what every packet type constant offers.
package com.github.retrooper.packetevents.protocol.packettype;

import com.github.retrooper.packetevents.protocol.player.ClientVersion;

public interface PacketTypeCommon {

    String getName();

    /** The packet id in the given version, or -1 when the version has no such packet. */
    int getId(ClientVersion version);
}

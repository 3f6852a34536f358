// Stand-in for the PacketEvents library: the phase of a connection.
package com.github.retrooper.packetevents.protocol;

public enum ConnectionState {
    HANDSHAKING,
    STATUS,
    LOGIN,
    CONFIGURATION,
    PLAY
}

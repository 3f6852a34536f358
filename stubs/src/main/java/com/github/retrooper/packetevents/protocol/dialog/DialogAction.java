// Stand-in for the PacketEvents library: what a dialog does once the player acts on it.
package com.github.retrooper.packetevents.protocol.dialog;

public enum DialogAction {
    CLOSE,
    NONE,
    WAIT_FOR_RESPONSE
}

// Stand-in for the PacketEvents library: the entry point to its single API instance.
package com.github.retrooper.packetevents;

public final class PacketEvents {
    private static final PacketEventsAPI API = new PacketEventsAPI();

    private PacketEvents() {
    }

    public static PacketEventsAPI getAPI() {
        return API;
    }
}

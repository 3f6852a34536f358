// Stand-in for the PacketEvents library: facts about the server.
package com.github.retrooper.packetevents.manager.server;

public final class ServerManager {

    public ServerVersion getVersion() {
        return ServerVersion.LATEST;
    }
}

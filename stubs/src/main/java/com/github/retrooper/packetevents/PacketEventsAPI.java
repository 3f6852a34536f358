// Stand-in for the PacketEvents library: its player, server and event managers.
package com.github.retrooper.packetevents;

import com.github.retrooper.packetevents.event.EventManager;
import com.github.retrooper.packetevents.manager.player.PlayerManager;
import com.github.retrooper.packetevents.manager.server.ServerManager;

public final class PacketEventsAPI {
    private final PlayerManager playerManager = new PlayerManager();
    private final ServerManager serverManager = new ServerManager();
    private final EventManager eventManager = new EventManager();

    PacketEventsAPI() {
    }

    public PlayerManager getPlayerManager() {
        return playerManager;
    }

    public ServerManager getServerManager() {
        return serverManager;
    }

    public EventManager getEventManager() {
        return eventManager;
    }
}

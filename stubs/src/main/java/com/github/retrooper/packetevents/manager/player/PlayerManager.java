// Stand-in for the PacketEvents library: the users of the server's players.
package com.github.retrooper.packetevents.manager.player;

import com.github.retrooper.packetevents.protocol.player.User;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The server adds a player's User when the player joins and removes it when the player quits. */
public final class PlayerManager {
    private final Map<Object, User> users = new ConcurrentHashMap<>();
    private final Map<User, Object> players = new ConcurrentHashMap<>();

    /** The User of the given server player object, or null when it has none. */
    public User getUser(Object player) {
        return users.get(player);
    }

    /** The server player object of the given User, or null when it has none. */
    public Object getPlayer(User user) {
        return players.get(user);
    }

    public void addUser(Object player, User user) {
        users.put(player, user);
        players.put(user, player);
    }

    public void removeUser(Object player) {
        User user = users.remove(player);
        if (user != null) players.remove(user);
    }
}

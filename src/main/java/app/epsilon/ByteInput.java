package app.epsilon;

import com.github.retrooper.packetevents.PacketEvents;
import com.github.retrooper.packetevents.manager.server.ServerVersion;
import com.github.retrooper.packetevents.protocol.player.ClientVersion;
import com.github.retrooper.packetevents.protocol.player.User;

/**
 * A connection as the packet readers see it: the user, the version the backend server speaks and
 * what the client's protocol version supports.
 */
final class ByteInput {
    /** Protocol numbers of the game versions that changed what these readers look at. */
    private static final int SIGN_SIDES = 763;          // 1.20: signs have two sides
    private static final int BLOCK_SEQUENCE = 759;      // 1.19: placements carry a sequence
    private static final int ATTACK_COOLDOWN = 107;     // 1.9: attacks reset the cooldown
    private static final int MOVEMENT_ATTRIBUTES = 767; // 1.21: speed attributes with modifiers
    private static final int TICK_END = 768;            // 1.21.2: client tick end, position sync

    private final User user;
    private final ServerVersion backendVersion;
    private final PlayerState playerState;
    private InputSettings settings = InputSettings.DEFAULT;

    ByteInput(User user, ServerVersion backendVersion) {
        this.user = user;
        this.backendVersion = backendVersion;
        ClientVersion version = user.getClientVersion();
        int protocol = version.getProtocolVersion();
        this.playerState = new PlayerState(version, protocol >= MOVEMENT_ATTRIBUTES, protocol >= BLOCK_SEQUENCE,
                protocol >= ATTACK_COOLDOWN);
    }

    /**
     * The connection of a recorded identity: its level is the protocol version. A version that the
     * library does not know reads as the server's own.
     */
    static ByteInput of(Identity identity) {
        ServerVersion server = PacketEvents.getAPI().getServerManager().getVersion();
        ClientVersion client = ClientVersion.getById(identity.level());
        return new ByteInput(new User(null, identity.uuid(), identity.name(),
                client == null ? server.toClientVersion() : client), server);
    }

    /** Whether sign updates of that version name a side. */
    static boolean isModern(ServerVersion version) {
        return version.getProtocolVersion() >= SIGN_SIDES;
    }

    User user() {
        return user;
    }

    /** The version of the packets that the backend sends. */
    ServerVersion version() {
        return backendVersion;
    }

    InputSettings settings() {
        return settings;
    }

    void setSettings(InputSettings settings) {
        this.settings = settings;
    }

    PlayerState playerState() {
        return playerState;
    }

    /** Whether the client ends each tick with a tick end packet. */
    boolean tickEnd() {
        return user.getClientVersion().getProtocolVersion() >= TICK_END;
    }

    /** Whether the client is sent entity positions as paths of steps. */
    boolean supportsPositionPaths() {
        return user.getClientVersion().getProtocolVersion() >= TICK_END;
    }
}

package app.epsilon;

/**
 * The status-writer stage of a player's CheckGroup.
 */
public final class StatusWriter extends ProtocolStage {
    StatusWriter(PlayerContext registry) {
        super(registry, "status-writer", 1);
    }
}

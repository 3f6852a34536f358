package app.epsilon;

/**
 * The text-command stage of a player's CheckGroup.
 */
public final class TextCommand extends ProtocolStage {
    TextCommand(PlayerContext registry) {
        super(registry, "text-command", 0);
    }
}

package app.epsilon;

/**
 * The page-loader stage of a player's CheckGroup.
 */
public final class PageLoader extends ProtocolStage {
    PageLoader(PlayerContext registry) {
        super(registry, "page-loader", 3);
    }
}

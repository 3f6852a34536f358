package app.epsilon;

import java.util.UUID;

/**
 * A spectator's request to view another entity, by UUID; null asks for the player's own view.
 */
public final class SpectateAction {
    public final UUID target;

    public SpectateAction(UUID target) {
        this.target = target;
    }
}

package app.epsilon;

/**
 * What of a player's effect state outlives a respawn: nothing, so a respawned player starts
 * with none.
 */
final class EffectRules {

    private EffectRules() {
    }

    static Actor clearedOnRespawn(Actor effects) {
        return Actor.EMPTY;
    }
}

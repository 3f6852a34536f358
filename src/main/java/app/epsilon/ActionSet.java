package app.epsilon;

/**
 * The set of action records a player's actions are kept in. ActionPair ties one record to the
 * Holder of the set it belongs to.
 */
final class ActionSet {

    private ActionSet() {
    }

    /**
     * What an action set belongs to.
     */
    interface Holder {
    }
}

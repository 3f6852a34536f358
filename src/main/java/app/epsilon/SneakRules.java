package app.epsilon;

/**
 * The sneak key the client's world state has taken over (Attackers.applySneak): a held key locks
 * the sneak of a simulated move only once the world state has applied it.
 */
record SneakRules(boolean held) {

    static final SneakRules NONE = new SneakRules(false);

    /** Whether the key locks the sneak: it is held, and the world state applied it held. */
    boolean allows(boolean key) {
        return key && held;
    }

    /** The rules once the key is applied. */
    SneakRules apply(boolean key) {
        return key == held ? this : new SneakRules(key);
    }
}

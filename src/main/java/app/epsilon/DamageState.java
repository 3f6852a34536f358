package app.epsilon;

/**
 * What the client's world state says of the player's move after damage (Attackers.damageState):
 * whether it is thrown into the air, and whether a move of it may still be corrected. NONE is the
 * state without damage: on the ground, open to correction.
 */
record DamageState(boolean airborne, boolean correctable) {

    static final DamageState NONE = new DamageState(false, true);

    boolean isAirborne() {
        return airborne;
    }

    boolean allowsCorrection() {
        return correctable;
    }
}

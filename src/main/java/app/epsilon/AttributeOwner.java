package app.epsilon;

/**
 * The rules a player is checked by: which game behaviours the movement simulation applies, how
 * inventory clicks are judged and how the move resolver searches. splitButtons has one bit per
 * mouse button that may split a stack.
 */
public record AttributeOwner(boolean passengerInputSuppressed, boolean pushDisabled, boolean collisionActive,
        boolean supportsAttributeScaling, boolean limitsLowFriction, boolean allowsBoost,
        boolean reflectsCollisions, boolean strictBounceCheck, int splitButtons, boolean armorLockEnabled,
        boolean instantSend, boolean tracksPaths, boolean lockFrameSpeed, boolean strictInput, Options options) {

    /** Options of the move resolver's search. */
    public record Options(boolean followUpsEnabled) {
    }

    public boolean isPassengerInputSuppressed() {
        return passengerInputSuppressed;
    }

    public boolean isPushDisabled() {
        return pushDisabled;
    }

    public boolean isCollisionActive() {
        return collisionActive;
    }

    public boolean isInstantSend() {
        return instantSend;
    }

    /** Whether that mouse button may split a stack. */
    public boolean splitItemsEnabled(int button) {
        return button >= 0 && button < Integer.SIZE && (splitButtons & 1 << button) != 0;
    }
}

package app.epsilon;

import com.github.retrooper.packetevents.protocol.player.ClientVersion;

/**
 * What the client's protocol version supports, as the simulation asks it (whether attribute
 * modifiers change movement speeds, whether placements carry a sequence number, and whether an
 * attack resets the attack cooldown), and the rules the player is checked by: which game
 * behaviours the movement simulation applies, how inventory clicks are judged and how the move
 * resolver searches. splitButtons has one bit per mouse button that may split a stack; pathSteps is
 * the number of steps a tracked path is split into.
 */
public record PlayerState(ClientVersion version, boolean hasModifiers, boolean supportsSequence,
        boolean resetsCooldown, boolean passengerInputSuppressed, boolean pushDisabled, boolean collisionActive,
        boolean supportsAttributeScaling, boolean limitsLowFriction, boolean allowsBoost,
        boolean reflectsCollisions, boolean strictBounceCheck, int splitButtons, boolean armorLockEnabled,
        boolean instantSend, boolean tracksPaths, boolean lockFrameSpeed, boolean strictInput, Options options,
        int pathSteps) {

    /** Options of the move resolver's search. */
    public record Options(boolean followUpsEnabled) {
    }

    /**
     * The state of a version whose rules nobody set: every rule off, no button splits a stack,
     * and the search makes no follow-ups.
     */
    public PlayerState(ClientVersion version, boolean hasModifiers, boolean supportsSequence, boolean resetsCooldown) {
        this(version, hasModifiers, supportsSequence, resetsCooldown, false, false, false, false, false, false,
                false, false, 0, false, false, false, false, false, new Options(false), 0);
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

    /** Whether the client's version has the brush: protocol 763 (1.20) and later. */
    public boolean brushEnabled() {
        return version.getProtocolVersion() >= 763;
    }

    /** Whether the client's version has the interaction-range attributes: protocol 766 (1.20.5) and later. */
    public boolean isFlagged() {
        return version.getProtocolVersion() >= 766;
    }

    /** Whether that mouse button may split a stack. */
    public boolean splitItemsEnabled(int button) {
        return button >= 0 && button < Integer.SIZE && (splitButtons & 1 << button) != 0;
    }
}

package app.epsilon;

import java.util.UUID;

/**
 * Record equality compares both uuid and profile, not uuid alone.
 */
record SessionKey(UUID uuid, Bounds profile) {}

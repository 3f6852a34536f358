package app.epsilon;

/**
 * Per-snapshot cache of the session index that Attackers.resolveSession built. A new cache is
 * made whenever the entries change, so a stale index is never handed out.
 */
final class SessionCache {
    InventoryIndex index;
}

/*
 * Immutable bundle of a player context, a ready flag, an identity cache and a tick count.
 */
package app.epsilon;

public record Context2(PlayerContext player, boolean ready, IdentityCache cache, int ticks) {}

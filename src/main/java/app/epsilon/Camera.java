package app.epsilon;

/**
 * What the player's view is attached to; PlayerData.isValidSpectate tells an EntityCamera from
 * the player's own view.
 */
public sealed interface Camera permits EntityCamera {
}

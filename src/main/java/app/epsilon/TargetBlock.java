package app.epsilon;

/**
 * The block PlayerData holds as the player's target; a respawn clears it. Nothing reads its
 * parts yet.
 */
public record TargetBlock() {
}

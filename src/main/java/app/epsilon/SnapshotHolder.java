package app.epsilon;

/**
 * A simulated copy of a player together with the world it was simulated in.
 */
public record SnapshotHolder(PredictionPlayer player, World world) {
}

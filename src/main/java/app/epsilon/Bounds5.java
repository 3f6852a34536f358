package app.epsilon;

/**
 * Nothing here enforces minX <= maxX or minY <= maxY.
 */
public record Bounds5(double minX, double minY, double maxX, double maxY) {
}

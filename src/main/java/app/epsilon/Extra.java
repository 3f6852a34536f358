package app.epsilon;

/**
 * The placement a TickRecorder snapshot carries: offset, rotation, scale, weight and whether it is
 * flipped.
 */
public record Extra(double offsetX, double offsetY, double offsetZ, double rotation, double scale, double weight,
                    boolean flipped) {
}

package app.epsilon;

/**
 * Nothing here enforces left <= right or top <= bottom.
 */
public record Bounds5(double left, double top, double right, double bottom) {
    double getLeft() { return left; }
    double getTop() { return top; }
}

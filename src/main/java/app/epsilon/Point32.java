package app.epsilon;

/**
 * A fixed point in world space: a start, a target or a scale that the curve solvers read.
 */
public final class Point32 {
    final double coordX;

    final double coordY;

    final double coordZ;

    public Point32(double coordX, double coordY, double coordZ) {
        this.coordX = coordX;
        this.coordY = coordY;
        this.coordZ = coordZ;
    }

    public double x() {
        return coordX;
    }

    public double y() {
        return coordY;
    }

    public double z() {
        return coordZ;
    }

    public double getCoordX() {
        return coordX;
    }

    public double getCoordY() {
        return coordY;
    }

    public double getCoordZ() {
        return coordZ;
    }
}

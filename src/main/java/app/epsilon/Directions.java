package app.epsilon;

/**
 * Look directions as the client builds them from its sine table of 65536 entries. A vertex is a
 * horizontal direction (one table step of yaw, laid out by Contour); a face is one pitch sample:
 * the pair of table entries (sine, cosine) that a pitch float reads. A side is a pitch position in
 * table steps, positive looking down, and covers the pitch floats in [side, side + 1).
 */
final class Directions {
    static final int STEPS = 65536;
    static final int MASK = STEPS - 1;
    static final int QUARTER = STEPS / 4;
    private static final float[] SIN = new float[STEPS];

    static {
        for (int i = 0; i < STEPS; i++)
            SIN[i] = (float) Math.sin(i * Math.PI * 2.0 / STEPS);
    }

    private Directions() {
    }

    /** Yaw angle of a vertex in table steps, as Contour lays the vertices out. */
    static int angleOf(int vertex) {
        return vertex < QUARTER ? -vertex : vertex - QUARTER + 1;
    }

    static double xOf(int vertex, int face) {
        return SIN[angleOf(vertex) & MASK] * cosOf(face);
    }

    static double zOf(int vertex, int face) {
        return SIN[(angleOf(vertex) + QUARTER) & MASK] * cosOf(face);
    }

    /** The height part of the direction: the sine entry the face reads. */
    static double yOf(int face) {
        return SIN[face >>> 2];
    }

    private static double cosOf(int face) {
        int delta = face & 3;
        return SIN[((face >>> 2) + QUARTER + (delta == 3 ? -1 : delta)) & MASK];
    }

    /** Pitch position, in table steps and positive looking down, of the direction (x, y, z). */
    static double project(double x, double y, double z) {
        return Math.atan2(-y, Math.hypot(x, z)) * STEPS / (Math.PI * 2.0);
    }

    /** The face of the lowest pitch float of the side, or -1 past straight up or down. */
    static int lowerIndex(long side) {
        if (side < -QUARTER || side >= QUARTER)
            return -1;
        return faceAt(-(float) side);
    }

    /**
     * The face of the highest pitch float of the side, or -1 when it reads the same entries as
     * the lowest one or lies past straight up or down.
     */
    static int upperIndex(long side) {
        if (side < -QUARTER || side >= QUARTER)
            return -1;
        int upper = faceAt(-Math.nextDown((float) (side + 1)));
        return upper == faceAt(-(float) side) ? -1 : upper;
    }

    /** The client reads sine at (int) arg and cosine at (int) (arg + a quarter turn). */
    private static int faceAt(float arg) {
        int sine = (int) arg;
        int cosine = (int) (arg + (float) QUARTER);
        return ((sine & MASK) << 2) | ((cosine - sine - QUARTER) & 3);
    }
}

package app.epsilon;

/**
 * The client sends a cursor offset as a float: the true offset is any double that rounds to it.
 * lower and upper are the ends of that interval.
 */
final class Extents {
    private Extents() {
    }

    static double lower(float value) {
        return ((double) value + Math.nextDown(value)) / 2;
    }

    static double upper(float value) {
        return ((double) value + Math.nextUp(value)) / 2;
    }
}

package app.epsilon;

/**
 * Projects a point's y and z onto the zone plane, as offsets from the zone's center.
 */
final class ZoneProjection {
    private ZoneProjection() {}

    static double projectU(double y, double z, float centerX, float centerY) {
        return y - centerX;
    }

    static double projectV(double y, double z, float centerX, float centerY) {
        return z - centerY;
    }
}

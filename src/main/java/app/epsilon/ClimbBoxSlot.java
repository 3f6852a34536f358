package app.epsilon;

/**
 * The slots of the box buffer that compute fills for a climb check: the clearance ahead, then two
 * regions in front of the entity (first, at the target; second, one look step further), each as
 * min x, max x, min z, max z. TARGET_X and TARGET_Z are the target's slots, after the enum's.
 */
enum ClimbBoxSlot {
    CLEARANCE,
    FIRST_MIN_X,
    FIRST_MAX_X,
    FIRST_MIN_Z,
    FIRST_MAX_Z,
    SECOND_MIN_X,
    SECOND_MAX_X,
    SECOND_MIN_Z,
    SECOND_MAX_Z;

    static final int TARGET_X = values().length;
    static final int TARGET_Z = TARGET_X + 1;
    static final int COUNT = TARGET_Z + 1;

    /**
     * Reads the motion buffer laid out as MovementSolver.step writes it (move x, move z, forward,
     * strafe, x, z, speed, half width, look x, look z) and fills out. The target is the position
     * moved by the move; the clearance is the move's horizontal length.
     */
    static void compute(double[] motion, double[] out) {
        double moveX = motion[0];
        double moveZ = motion[1];
        double x = motion[4];
        double z = motion[5];
        double halfWidth = motion[7];
        double lookX = motion[8];
        double lookZ = motion[9];
        double targetX = x + moveX;
        double targetZ = z + moveZ;
        out[CLEARANCE.ordinal()] = Math.sqrt(moveX * moveX + moveZ * moveZ);
        out[TARGET_X] = targetX;
        out[TARGET_Z] = targetZ;
        region(out, FIRST_MIN_X, targetX, targetZ, halfWidth);
        region(out, SECOND_MIN_X, targetX + lookX, targetZ + lookZ, halfWidth);
    }

    private static void region(double[] out, ClimbBoxSlot first, double x, double z, double halfWidth) {
        int at = first.ordinal();
        out[at] = x - halfWidth;
        out[at + 1] = x + halfWidth;
        out[at + 2] = z - halfWidth;
        out[at + 3] = z + halfWidth;
    }
}

package app.epsilon;

/**
 * Decides whether a moving state has come to rest against an obstacle.
 */
final class BounceSolver {

    private BounceSolver() {
    }

    /** A state whose motion has no scale left and that is not grounded is idle. */
    static boolean isIdle(MotionParams motion) {
        return motion.scaleX == 0 && motion.scaleY == 0 && !motion.grounded;
    }

    /** An obstacle is settled when there is none or it has no extent left. */
    static boolean isSettled(Obstacle obstacle) {
        return obstacle == null || obstacle == Obstacle.NONE
                || obstacle.maxX - obstacle.minX <= 0 && obstacle.maxY - obstacle.minY <= 0 && obstacle.maxZ - obstacle.minZ <= 0;
    }
}

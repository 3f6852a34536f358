package app.epsilon;

/**
 * A budget of tests shared by one search: each tryPass uses one, and once none is left every
 * later call refuses and exhausted stays true.
 */
final class CountdownGate {
    private int remaining;

    boolean exhausted;

    CountdownGate(int budget) {
        this.remaining = budget;
    }

    boolean tryPass() {
        if (remaining <= 0) {
            exhausted = true;
            return false;
        }
        remaining--;
        return true;
    }
}

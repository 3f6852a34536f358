package app.epsilon;

/**
 * The anvil's prior-work penalty: each use doubles it and adds one, so it runs 0, 1, 3, 7, 15 and
 * so on, and stays at Integer.MAX_VALUE once it would overflow.
 */
final class RepairCosts {
    private RepairCosts() {
    }

    static int next(int cost) {
        return (int) Math.min(Integer.MAX_VALUE, (long) cost * 2 + 1);
    }
}

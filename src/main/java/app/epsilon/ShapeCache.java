package app.epsilon;

import java.util.Arrays;

/**
 * The block states of a player's world view in a box: fill captures them, so that a later look
 * (matches) tells whether any block the box touches has changed. Each block read is charged to the
 * player's step counter.
 */
final class ShapeCache {
    private int minX;
    private int minY;
    private int minZ;
    private int maxX;
    private int maxY;
    private int maxZ;
    private int[] states;

    /** Captures the state of every block the box touches. */
    void fill(PredictionPlayer player, double minX, double minY, double minZ,
              double maxX, double maxY, double maxZ) {
        this.minX = MathHelper.floorToInt(minX);
        this.minY = MathHelper.floorToInt(minY);
        this.minZ = MathHelper.floorToInt(minZ);
        this.maxX = MathHelper.floorToInt(maxX);
        this.maxY = MathHelper.floorToInt(maxY);
        this.maxZ = MathHelper.floorToInt(maxZ);
        int count = Math.max(0, this.maxX - this.minX + 1) * Math.max(0, this.maxY - this.minY + 1)
                * Math.max(0, this.maxZ - this.minZ + 1);
        Budgets.charge(player.tracker, count);
        int[] read = new int[count];
        int i = 0;
        for (int x = this.minX; x <= this.maxX; x++) {
            for (int y = this.minY; y <= this.maxY; y++) {
                for (int z = this.minZ; z <= this.maxZ; z++) {
                    read[i++] = player.modifiers.getBlockId(x, y, z);
                }
            }
        }
        states = read;
    }

    /**
     * Captures the box now and tells whether it touches the same blocks in the same states as the
     * box that other captured; false when other captured nothing.
     */
    boolean matches(PredictionPlayer player, double minX, double minY, double minZ,
                    double maxX, double maxY, double maxZ, ShapeCache other) {
        fill(player, minX, minY, minZ, maxX, maxY, maxZ);
        return other.states != null && this.minX == other.minX && this.minY == other.minY
                && this.minZ == other.minZ && this.maxX == other.maxX && this.maxY == other.maxY
                && this.maxZ == other.maxZ && Arrays.equals(states, other.states);
    }
}

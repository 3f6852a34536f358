package app.epsilon;

/**
 * Collects the block shapes a box scan meets and keeps the block nearest to the entity's
 * position: found tells whether any was met, hitX, hitY and hitZ give that block.
 */
final class ShapeSink implements NodeVisitor {
    private final NodeState entity;
    boolean found;
    int hitX, hitY, hitZ;
    private double bestDistanceSq = Double.MAX_VALUE;

    ShapeSink(NodeState entity) {
        this.entity = entity;
    }

    @Override
    public boolean test(int shapeIndex, Vec3 offset, int x, int y, int z) {
        double distanceSq = MathHelper.lengthSquared(x + 0.5 - entity.posX, y + 0.5 - entity.posY, z + 0.5 - entity.posZ);
        if (!found || distanceSq < bestDistanceSq) {
            found = true;
            bestDistanceSq = distanceSq;
            hitX = x;
            hitY = y;
            hitZ = z;
        }
        // Every shape is looked at, so the scan goes on.
        return true;
    }
}

package app.epsilon;

/**
 * Sample points for testing constraints on a box.
 */
final class Sources {
    private Sources() {}

    // The middle of the box, where a constraint is sampled before a full check.
    static Vec3 centerOf(Constraint constraint, BoundingBox2 box) {
        return new Vec3(box.minX() + (box.maxX() - box.minX()) / 2, box.minY() + (box.maxY() - box.minY()) / 2,
                box.minZ() + (box.maxZ() - box.minZ()) / 2);
    }
}

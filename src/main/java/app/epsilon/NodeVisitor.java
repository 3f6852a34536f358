package app.epsilon;

/** Receives each block collision shape a scan meets; false stops the scan. */
@FunctionalInterface
interface NodeVisitor {
    boolean test(int shapeIndex, Vec3 offset, int x, int y, int z);
}

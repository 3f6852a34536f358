package app.epsilon;

/**
 * Told of each block face that a box touches, as block x, y, z and face index; returning true
 * stops the visit (see LayerMask).
 */
interface FaceVisitor extends Visitor {
    boolean test(int x, int y, int z, int face);
}

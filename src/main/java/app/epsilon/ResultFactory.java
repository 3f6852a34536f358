package app.epsilon;

import java.util.List;

/**
 * Functional interface для создания Vec3.
 */
@FunctionalInterface
interface ResultFactory {
    /**
     * This builds a Vec3 from a position and a sector list and adds no checks of its own.
     */
    Vec3 create(BoundingBox2 position, List sectors);
}

/*
 * Walks points in a box under sensors, reporting them to a callback.
 */
package app.epsilon;

import java.util.List;
import java.util.function.Predicate;

@FunctionalInterface
interface PathWalker {

    void walk(BoundingBox2 box, List sensors, Predicate callback);
}

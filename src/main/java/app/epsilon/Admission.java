package app.epsilon;

import java.util.List;

@FunctionalInterface
interface Admission {
    /**
     * ALWAYS admits every box, whatever the limits and cells are.
     */
    static final Admission ALWAYS = (candidate, limits, cells) -> true;

    boolean admits(Box box, BoundingBox2 limits, List cells);
}

package app.epsilon;

import java.util.List;

/**
 * The result of sliding along an obstacle: whether a slide was found, the obstacle it follows and
 * the curve segments that make it up.
 */
public record SlideResult(boolean found, Obstacle obstacle, List segments) {

    static final SlideResult NONE = new SlideResult(false, null, List.of());
}

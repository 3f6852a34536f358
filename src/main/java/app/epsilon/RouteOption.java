/*
 * An open-capable route gate holding a start position, limits, movement flags and options; its
 * isOpen is a stored component.
 */
package app.epsilon;

record RouteOption(
        int startX,
        int startY,
        int startZ,
        int maxDepth,
        boolean allowClimb,
        boolean allowSwim,
        boolean allowFall,
        int stepCount,
        int limit,
        int maxRetries,
        Vec3 options,
        boolean isOpen
) implements RouteGate {
}

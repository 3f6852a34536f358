/*
 * A route gate holding depth, cost and jump/drop flags; it always reports closed.
 */
package app.epsilon;

record RouteStop(
        int depth,
        int cost,
        boolean allowJump,
        boolean allowDrop,
        Vec3 settings
) implements RouteGate {
    @Override
    public boolean isOpen() {
        return false;
    }
}

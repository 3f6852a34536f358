package app.epsilon;

/**
 * What MoveResolver.resolveWithMode leaves behind: the physics state it resolved, the box that
 * collected the result (marked rejected when a branch or collision made it ambiguous), the
 * collider it was resolved with and the state's bounding shape before the move.
 */
public record ResolveSnapshot(NodeState state, ResolveBox box, Collider collision, BoundedShape shape) {
}

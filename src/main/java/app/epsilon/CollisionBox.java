package app.epsilon;

/**
 * What the movement solver collides a state with: the branch's block modifiers and collision
 * binding, configured for one state (its box, whether it blocks with an item, whether it moves
 * backward) and with the block lookup of the world the state moves in.
 */
final class CollisionBox {
    private final Cursor modifiers;
    private final Binding4 binding;
    private final StepCounter counter;
    private NodeState state;
    private boolean blocking;
    private boolean backward;
    private Lookup lookup;

    CollisionBox(Cursor modifiers, Binding4 binding, StepCounter counter) {
        this.modifiers = modifiers;
        this.binding = binding;
        this.counter = counter;
    }

    /** Looks up the block at a position. */
    interface Lookup {
        Object lookup(int x, int y, int z);
    }

    CollisionBox configure(NodeState state, boolean blocking, boolean backward, Lookup lookup) {
        this.state = state;
        this.blocking = blocking;
        this.backward = backward;
        this.lookup = lookup;
        return this;
    }

    CollisionBox withLookup(Lookup lookup) {
        this.lookup = lookup;
        return this;
    }

    Object blockAt(int x, int y, int z) {
        if (counter != null) {
            counter.step();
        }
        return lookup == null ? null : lookup.lookup(x, y, z);
    }

    Cursor modifiers() {
        return modifiers;
    }

    Binding4 binding() {
        return binding;
    }

    boolean isBlocking() {
        return blocking;
    }

    boolean isBackward() {
        return backward;
    }

    /** Whether the configured state's box fits inside the shape's corners. */
    boolean canStandIn(BoundedShape shape) {
        BoundingBox box = state.boundingBox();
        Vec3 min = shape.getMinCorner();
        Vec3 max = shape.getMaxCorner();
        return box.minX() >= min.x() && box.minY() >= min.y() && box.minZ() >= min.z()
                && box.maxX() <= max.x() && box.maxY() <= max.y() && box.maxZ() <= max.z();
    }
}

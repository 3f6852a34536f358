package app.epsilon;

import java.util.List;

/**
 * Yaw and pitch are boxed, so either may be null, and items may stay null.
 */
public record EntityMoveUpdate(
        int entityId,
        Vec3 pos,
        List items,
        Float yaw,
        Float pitch2,
        boolean onGround2
) implements SequencedPacket {
    /// Defensive copy on construction: the item list is immutable from here on.
    public EntityMoveUpdate {
        // List.copyOf throws on a null element, so any null entry fails here.
        if (items != null) items = List.copyOf(items);
    }

    /**
     * Shorthand with no item list, so items is stored as null.
     */
    public EntityMoveUpdate(int entityId, Vec3 pos, Float yaw, Float pitch2, boolean onGround2) {
        this(entityId, pos, null, yaw, pitch2, onGround2);
    }
}

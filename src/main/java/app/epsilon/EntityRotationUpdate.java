/*
 * Sequenced packet with an entity's position, an optional item list, yaw, pitch and ground state.
 */
package app.epsilon;

import java.util.List;

public record EntityRotationUpdate(int entityId, Vec3 pos2, List items, float yaw, float pitch, boolean onGround) implements SequencedPacket {
    public EntityRotationUpdate {
        // A null items list stays null; otherwise it is copied and cannot be modified afterwards.
        if (items != null) items = List.copyOf(items);
    }

    /**
     * Builds the update without an item list, so items() returns null.
     */
    public EntityRotationUpdate(int entityId, Vec3 pos2, float yaw, float pitch, boolean onGround) {
        this(entityId, pos2, null, yaw, pitch, onGround);
    }
}

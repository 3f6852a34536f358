package app.epsilon;

/**
 * A view attached to another entity, by its entity id.
 */
public final class EntityCamera implements Camera {
    public final int entityId;

    public EntityCamera(int entityId) {
        this.entityId = entityId;
    }
}

package app.epsilon;

import java.util.UUID;

/**
 * A tracked entity known only by its state. It keeps the id, uuid, label and position that every
 * PathElement has; invalidate marks it stale.
 */
public final class EntityState implements PathElement {
    public final int id;
    public final UUID uuid;
    public final String label;
    public Vec3 position;
    public boolean valid = true;

    public EntityState(int id, UUID uuid, String label, Vec3 position) {
        this.id = id;
        this.uuid = uuid;
        this.label = label;
        this.position = position;
    }

    @Override
    public int getSeed() {
        return id;
    }

    @Override
    public UUID getUuid() {
        return uuid;
    }

    @Override
    public String getLabel() {
        return label;
    }

    @Override
    public Vec3 getPosition() {
        return position;
    }

    @Override
    public void invalidate() {
        valid = false;
    }

    /** A copy that later changes to this element do not reach. */
    @Override
    public EntityState withPlacement(IdentityCache copier) {
        EntityState copy = new EntityState(id, uuid, label, position);
        copy.valid = valid;
        return copy;
    }
}

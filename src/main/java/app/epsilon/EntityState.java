package app.epsilon;

import java.util.UUID;

/**
 * A tracked entity that may carry equipment. It keeps the id, uuid, label and position that every
 * PathElement has, a key that names its kind, and its equipment state (null for an entity that
 * has none); invalidate marks it stale.
 */
public final class EntityState implements PathElement {
    public final int id;
    public final UUID uuid;
    public final String label;
    public final String key;
    public EquipmentSnapshot state;
    public Vec3 position;
    public boolean valid = true;

    public EntityState(int id, UUID uuid, String label, String key, Vec3 position) {
        this.id = id;
        this.uuid = uuid;
        this.label = label;
        this.key = key;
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
        EntityState copy = new EntityState(id, uuid, label, key, position);
        copy.valid = valid;
        copy.state = state == null ? null : state.copyMapped(copier);
        return copy;
    }
}

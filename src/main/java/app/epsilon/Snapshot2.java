package app.epsilon;

import java.util.UUID;

/**
 * A tracked element as it was captured at one point. It keeps the id, uuid, label and position that every
 * PathElement has; invalidate marks it stale.
 */
public final class Snapshot2 implements PathElement {
    public final int id;
    public final UUID uuid;
    public final String label;
    public Vec3 position;
    public boolean valid = true;

    public Snapshot2(int id, UUID uuid, String label, Vec3 position) {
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
    public Snapshot2 withPlacement(IdentityCache copier) {
        Snapshot2 copy = new Snapshot2(id, uuid, label, position);
        copy.valid = valid;
        return copy;
    }
}

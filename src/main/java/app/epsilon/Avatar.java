package app.epsilon;

import java.util.UUID;

/**
 * A tracked player entity. It keeps the id, uuid, label and position that every
 * PathElement has; invalidate marks it stale.
 */
public final class Avatar implements PathElement {
    public final int id;
    public final UUID uuid;
    public final String label;
    public Vec3 position;
    public boolean valid = true;

    public Avatar(int id, UUID uuid, String label, Vec3 position) {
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
    public Avatar withPlacement(IdentityCache copier) {
        Avatar copy = new Avatar(id, uuid, label, position);
        copy.valid = valid;
        return copy;
    }
}

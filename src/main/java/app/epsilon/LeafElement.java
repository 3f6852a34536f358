package app.epsilon;

import java.util.UUID;

/**
 * A tracked element at the end of a link chain. Besides what every PathElement has it carries its
 * shape (lower and upper corner and rotation, read by AimCandidate), its kind (a ContainerKind
 * when it holds items), a value that slot matchers test, and the material and collider that
 * collision checks read. Any of these may be null.
 */
public final class LeafElement implements PathElement {
    public final int id;
    public final UUID uuid;
    public final String label;
    public Vec3 position;
    public boolean valid = true;
    public Shape shape;
    public Object kind;
    public Object value;
    public Material material;
    public Collider collider;

    public LeafElement(int id, UUID uuid, String label, Vec3 position) {
        this.id = id;
        this.uuid = uuid;
        this.label = label;
        this.position = position;
    }

    /** The box between two corners, turned by a rotation whose width and height are yaw and pitch. */
    public record Shape(Vec3 lower, Vec3 upper, Dimensions rotation) {
    }

    /** What the element is made of; collision skips some kinds. */
    public record Material(int kind) {
    }

    /** How the element collides: a solid one blocks like a wall. */
    public record Collider(boolean isSolid) {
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

    /** A copy that later changes to this element do not reach; the parts it shares never change. */
    @Override
    public LeafElement withPlacement(IdentityCache copier) {
        LeafElement copy = new LeafElement(id, uuid, label, position);
        copy.valid = valid;
        copy.shape = shape;
        copy.kind = kind;
        copy.value = value;
        copy.material = material;
        copy.collider = collider;
        return copy;
    }
}

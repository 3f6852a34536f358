package app.epsilon;

import java.util.UUID;

/// Sealed interface for elements identified by a seed, a UUID and a position.
///
/// Every element has a seed and a uuid.
public sealed interface PathElement
    permits EntityState, Avatar, Entity3, Snapshot2, LeafElement {

    /// Seed used for hashing.
    int getSeed();

    /// UUID identity of the element.
    UUID getUuid();

    /// Label of the element.
    String getLabel();

    /// World-space position.
    Vec3 getPosition();

    /// Mark the element as invalidated.
    void invalidate();

    /// Return an element derived from this one using the given copier.
    ///
    /// @param copier copier used to derive the new element
    PathElement withPlacement(IdentityCache copier);

    /// Compute a positional hash based on seed and coordinates.
    ///
    /// @return hash mixing the seed with the x, y and z coordinates
    default int positionHash() {
        // The seed is mixed with x, then y, then z. Double.hashCode depends on the bits, so 0.0
        // and -0.0 give different hashes.
        var pos = getPosition();
        return Hashing.mixHash(Hashing.mixHash(Hashing.mixHash(getSeed(), Double.hashCode(pos.x())),
            Double.hashCode(pos.y())), Double.hashCode(pos.z()));
    }
}

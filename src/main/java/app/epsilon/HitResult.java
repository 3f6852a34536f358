/*
 * Bundles a block face, a box, a position and a flag immutably.
 */
package app.epsilon;

import com.github.retrooper.packetevents.protocol.world.BlockFace;

public record HitResult(BlockFace face, BoundingBox block, Vec3 position, boolean inside) {

}

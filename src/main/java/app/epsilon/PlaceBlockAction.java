package app.epsilon;

import com.github.retrooper.packetevents.protocol.player.InteractionHand;

/**
 * An interact-entity packet: the target, the hand, the point on the target and sneaking.
 */
public record PlaceBlockAction(int entityId, InteractionHand hand, Vec3 location, boolean sneaking) implements Action2 {
}

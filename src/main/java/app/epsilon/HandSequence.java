/*
 * A PlayerAction pairing an interaction hand with an int sequence number.
 */
package app.epsilon;

import com.github.retrooper.packetevents.protocol.player.InteractionHand;

public record HandSequence(InteractionHand hand, int sequence) implements PlayerAction {
}

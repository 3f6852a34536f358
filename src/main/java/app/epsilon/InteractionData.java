/*
 * Groups hand, sequence, slot and cancelled flag; implements no action interface.
 */
package app.epsilon;

import com.github.retrooper.packetevents.protocol.player.InteractionHand;

public record InteractionData(InteractionHand hand, int sequence, int slot, boolean cancelled) {
}

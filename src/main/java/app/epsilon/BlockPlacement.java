package app.epsilon;

import com.github.retrooper.packetevents.protocol.player.InteractionHand;

/**
 * A block the client placed: where, against which face, with which hand and under which sequence
 * number it sent the placement.
 */
public record BlockPlacement(int x, int y, int z, int face, InteractionHand hand, int sequence) {
}

package app.epsilon;

import com.github.retrooper.packetevents.protocol.player.InteractionHand;

/**
 * A block placement packet: the hand, the sequence number, the clicked block, its face, the
 * cursor offset within the block and the client's inside-block and world-border flags.
 */
public record BlockDigAction(InteractionHand hand, int sequence, int blockX, int blockY, int blockZ, int face,
        float offsetX, float offsetY, float offsetZ, boolean insideBlock, boolean worldBorderHit) implements ReplayedAction {

    // The cursor offsets bound the hit point; Extents widens each to the values that round to it.
    float extentX() {
        return offsetX;
    }

    float extentY() {
        return offsetY;
    }

    float extentZ() {
        return offsetZ;
    }

    /**
     * A click from inside the block has no ray from outside to sweep.
     */
    boolean isSkipped() {
        return insideBlock;
    }
}

package app.epsilon;

import com.github.retrooper.packetevents.protocol.player.InteractionHand;

/**
 * The player's hands as an item-use tracker reads them each tick.
 */
interface SlotOps {
    /**
     * The stack in the given hand; the empty stack when there is none.
     */
    Actor getItemInHand(InteractionHand hand);

    /**
     * Charges the work of going through the given number of entries.
     */
    void reserve(int entries);
}

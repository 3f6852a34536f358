/*
 * A name, hand and count with no action interface; equality compares all three.
 */
package app.epsilon;

import com.github.retrooper.packetevents.protocol.player.InteractionHand;

public record HandInteraction2(String name, InteractionHand hand, int count) {
   /**
    * Delegates with count fixed at 0 when only name and hand are known.
    */
   public HandInteraction2(final String name, final InteractionHand hand) {
      this(name, hand, 0);
   }
}

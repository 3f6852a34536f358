/*
 * Decodes a debug subscription request: a VarInt count followed by that many VarInt ids, collected
 * into a set.
 */
package app.epsilon;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

import java.util.HashSet;
import java.util.Set;

final class DebugSubscriptionRequest extends PacketWrapper {
    /**
     * A raw set of boxed Integer ids. Duplicate ids on the wire collapse to one entry, and nothing
     * clears the set between reads.
     */
    final Set subscriptions = new HashSet();

    DebugSubscriptionRequest() {
        super(PacketType.Play.Client.DEBUG_SUBSCRIPTION_REQUEST);
    }

    @Override
    public void read() {
        int count = this.readVarInt();

        // A count of zero or below reads no ids and leaves the set unchanged.
        while (count > 0) {
            this.subscriptions.add(this.readVarInt());
            --count;
        }
    }
}

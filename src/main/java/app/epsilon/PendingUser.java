package app.epsilon;

import com.github.retrooper.packetevents.protocol.player.User;

import java.util.ArrayList;
import java.util.List;

/**
 * The payloads of a user whose session is not open yet, in arrival order. Once the session
 * opens, flush hands them back to the tracker, which applies each to the session and tells the
 * listeners.
 */
final class PendingUser {
    private final PlayerTracker tracker;
    private final List<PacketPayload> queued = new ArrayList<>();

    PendingUser(PlayerTracker tracker) {
        this.tracker = tracker;
    }

    synchronized void queue(PacketPayload payload) {
        queued.add(payload);
    }

    /**
     * Replays the queue through openSession, which applies each payload to the open session.
     * Stops if the session was closed or replaced meanwhile.
     */
    void flush(PlayerContext session, User user) {
        List<PacketPayload> payloads;
        synchronized (this) {
            payloads = List.copyOf(queued);
            queued.clear();
        }
        for (PacketPayload payload : payloads) {
            if (tracker.getSession(user) != session) {
                return;
            }
            tracker.openSession(user, user.getEntityId(), payload);
        }
    }
}

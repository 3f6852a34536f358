package app.epsilon;

import java.util.ArrayList;
import java.util.List;

/**
 * The sink of one session's events: each batch that the packet handlers send waits here, in
 * order, until the host drains it and hands it to the tracker's listeners.
 */
final class EventBatches {
    private final List<Batch> batches = new ArrayList<>();

    /** One batch: the elements (Container, Payload, Group) for a session, and whether it changed state. */
    record Batch(long sessionId, List<?> elements, boolean changed) {
    }

    synchronized void send(List<?> elements, long sessionId) {
        batches.add(new Batch(sessionId, List.copyOf(elements), true));
    }

    /** A vehicle move goes out whether or not it changed anything; changed says which. */
    synchronized void send(PositionRotation move, long sessionId, boolean changed) {
        batches.add(new Batch(sessionId, List.of(new Payload(move)), changed));
    }

    /** The batches sent since the last call, in order. */
    synchronized List<Batch> drain() {
        List<Batch> drained = List.copyOf(batches);
        batches.clear();
        return drained;
    }
}

package app.epsilon;

import java.util.ArrayList;
import java.util.List;

/**
 * The path events a TickRecorder collects while it records a tick, in the order they happened.
 */
final class PathResolver {
    private final List<Object> events = new ArrayList<>();

    void add(Object event) {
        events.add(event);
    }

    List<Object> events() {
        return List.copyOf(events);
    }

    boolean isEmpty() {
        return events.isEmpty();
    }
}

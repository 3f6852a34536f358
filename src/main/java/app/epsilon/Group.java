package app.epsilon;

import java.util.List;

/**
 * One element of a tracked batch about one entity: the handlers that run for it and the payloads
 * sent on. Both lists are stored as unmodifiable copies.
 */
public record Group(int entityId, List handlers, List payloads) {
    public Group {
        handlers = List.copyOf(handlers);
        payloads = List.copyOf(payloads);
    }
}

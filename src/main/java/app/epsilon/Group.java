package app.epsilon;

import java.util.List;

/**
 * One element of a tracked batch about one entity: the handlers that run for it and the payloads
 * sent on, both kept as given.
 */
public record Group(int entityId, List handlers, List payloads) implements Event {
}

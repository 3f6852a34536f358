package app.epsilon;

import java.util.ArrayList;
import java.util.List;

/**
 * The tracked items of one session (world updates, entity groups, player actions), each kept with
 * the tick it was dispatched on until the player's data takes them. The payloads of an entity group
 * go on to the session's event sink at once.
 */
final class TrackedHandlers {
    /** One tracked item and the tick it is due on. */
    record Entry(Object item, int tick) {
    }

    private final PlayerContext context;
    private final List<Entry> pending = new ArrayList<>();

    TrackedHandlers(PlayerContext context) {
        this.context = context;
    }

    /** Drops the items not taken yet. */
    void clear() {
        pending.clear();
    }

    void dispatch(List<?> items, int tick) {
        for (Object item : items) {
            if (item instanceof Group group && !group.payloads().isEmpty()) {
                context.stats().sink.send(group.payloads(), context.session().id());
            }
            pending.add(new Entry(item, tick));
        }
    }

    /** The items dispatched since the last call, in order. */
    List<Entry> take() {
        List<Entry> taken = List.copyOf(pending);
        pending.clear();
        return taken;
    }
}

/*
 * Holds one search's context, the gate copied from that context when built, and a list of
 * SpriteState entries that grows as they are enqueued.
 */
package app.epsilon;

import java.util.ArrayList;
import java.util.List;

final class SearchState {
    final RouteGate state;
    final List pending = new ArrayList<>();
    final SearchContext context;

    SearchState(SearchContext context) {
        this.state = context.state();
        this.context = context;
    }

    void enqueue(SpriteState spriteState) {
        this.pending.add(spriteState);
    }
}

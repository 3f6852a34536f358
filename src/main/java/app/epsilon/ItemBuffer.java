/*
 * Holds an insertion-ordered set of items together with a list of extras.
 */
package app.epsilon;

import java.util.LinkedHashSet;
import java.util.List;

final class ItemBuffer {
    final LinkedHashSet items;
    List extras;

    ItemBuffer() {
        this.items = new LinkedHashSet();
        this.extras = List.of();
    }

    /**
     * Leaves extras null here, because only the no-argument constructor assigns it.
     */
    ItemBuffer(LinkedHashSet items) {
        this.items = items;
    }
}

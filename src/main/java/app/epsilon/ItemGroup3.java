package app.epsilon;

import java.util.ArrayList;
import java.util.List;

record ItemGroup3(List items, List<ItemEntry2> groups) {
    /**
     * Returns a new list of each group's key in group order; items is ignored.
     */
    List<Binding> flatten() {
        final List<Binding> itemKeys = new ArrayList<>(this.groups.size());

        for (final ItemEntry2 group : this.groups) {
            itemKeys.add(group.key());
        }

        return itemKeys;
    }
}

/*
 * Holds swept items and owner groups; flatten returns each group's key in group order, keeping
 * duplicates.
 */
package app.epsilon;

import java.util.ArrayList;
import java.util.List;

record SweepResult(List items, List<OwnerSteps> groups) {
    List<Binding> flatten() {
        final List<Binding> itemKeys = new ArrayList<>(this.groups.size());

        for (final OwnerSteps group : this.groups) {
            itemKeys.add(group.key());
        }

        return itemKeys;
    }
}

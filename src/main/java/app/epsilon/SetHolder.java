/*
 * Package-private pair of a count and an unmodifiable Set.copyOf snapshot; duplicates collapse.
 */
package app.epsilon;

import java.util.Set;

record SetHolder(int count, Set items) {
    SetHolder(int count, Set items) {
        this.count = count;
        this.items = Set.copyOf(items);
    }
}

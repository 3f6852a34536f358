package app.epsilon;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * An immutable list of held-item entries. DEFAULT stands for a hand that is not known yet and is
 * the only one that is not defined; EMPTY is a known hand with no entries.
 */
public final class InventoryState implements Iterable<HeldItemFactory> {
    public static final InventoryState DEFAULT = new InventoryState(List.of());
    public static final InventoryState EMPTY = new InventoryState(List.of());

    private final List<HeldItemFactory> items;

    private InventoryState(List<HeldItemFactory> items) {
        this.items = items;
    }

    static InventoryState of(List<HeldItemFactory> items) {
        return items.isEmpty() ? EMPTY : new InventoryState(List.copyOf(items));
    }

    boolean isDefined() {
        return this != DEFAULT;
    }

    boolean isEmpty() {
        return items.isEmpty();
    }

    int size() {
        return items.size();
    }

    HeldItemFactory get(int index) {
        return items.get(index);
    }

    /**
     * A mutable copy of the entries, for building a changed hand.
     */
    List<HeldItemFactory> copyItems() {
        return new ArrayList<>(items);
    }

    /**
     * The hash of the entries, charging one unit per entry to the counters.
     */
    int hashWith(StepCounter counters) {
        if (counters != null) {
            counters.addU(items.size());
        }
        return HeldItemFactory.hashAll(this);
    }

    @Override
    public Iterator<HeldItemFactory> iterator() {
        return items.iterator();
    }

    @Override
    public boolean equals(Object o) {
        return o == this || o instanceof InventoryState other && isDefined() == other.isDefined() && items.equals(other.items);
    }

    @Override
    public int hashCode() {
        return isDefined() ? items.hashCode() : -1;
    }
}

/*
 * Keeps a list of ints that several instances can share until one of them changes it. Each
 * instance holds a list and a shared flag. Any instance flagged shared copies the list before its
 * first add or successful removal, and can charge that copy to a StepCounter. equals also joins
 * equal instances onto one list and flags both as shared.
 */
package app.epsilon;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Stream;

public final class IntSnapshotList implements Iterable<Integer> {
    private List<Integer> items;
    /**
     * When true, items may also be held by another instance, so it must be copied before any
     * change.
     */
    private boolean shared;

    public IntSnapshotList() {
        this(new ArrayList<>());
    }

    private IntSnapshotList(List<Integer> items) {
        this.items = items;
    }

    // Both instances share the backing list until one of them is modified.
    public IntSnapshotList copyOnWrite() {
        // Both sides get the flag. After one side copies, the other stays flagged and copies again
        // on its own next change.
        var snapshot = new IntSnapshotList(items);
        snapshot.shared = true;
        shared = true;
        return snapshot;
    }

    public void add(int value, StepCounter counter) {
        if (shared) {
            // The copy is charged at the current size. For example, a shared list of 5 charges 5
            // and then grows to 6 in its own list.
            int cost = items.size();
            if (counter != null) {
                counter.addCost(cost);
            }
            items = new ArrayList<>(items);
            shared = false;
        }
        items.add(value);
    }

    public void removeValue(int value, StepCounter counter) {
        int index = items.indexOf(value);
        // Scan cost is the number of elements examined. In [4,7,9], removing 7 costs 2, and
        // removing 5 costs 3.
        int scanCost = index < 0 ? items.size() : index + 1;
        if (counter != null) {
            counter.addCost(scanCost);
        }
        // A missing value leaves the list unchanged and never triggers a copy. If [4,7,9] is
        // shared, removing 7 costs 2 plus 3 for the copy, 5 in all.
        if (index >= 0) {
            if (shared) {
                int copyCost = items.size();
                if (counter != null) {
                    counter.addCost(copyCost);
                }
                items = new ArrayList<>(items);
                shared = false;
            }
            items.remove(index);
        }
    }

    /**
     * A fresh list leaves any instance that shared the old one untouched.
     */
    public void clear() {
        items = new ArrayList<>();
        shared = false;
    }

    public int size() {
        return items.size();
    }

    public List<Integer> toList() {
        return List.copyOf(items);
    }

    /**
     * Streams and iterators read the current list directly, even while it is shared.
     */
    public Stream<Integer> stream() {
        return items.stream();
    }

    @Override
    public Iterator<Integer> iterator() {
        return items.iterator();
    }

    /**
     * Gives 0 when both use the very same list, and otherwise the smaller of the two sizes.
     */
    int sharedLength(IntSnapshotList other) {
        return items == other.items ? 0 : Math.min(items.size(), other.items.size());
    }

    // Equal lists are merged so both instances share one backing list afterwards.
    @Override
    public boolean equals(Object object) {
        if (!(object instanceof IntSnapshotList)) {

            return false;
        }
        var other = (IntSnapshotList) object;

        if (items == other.items) {

            return true;
        }

        boolean result = items.equals(other.items);
        if (result) {
            // This instance takes the other's list only when it is unshared and the other is
            // shared. In every other case the other takes this list.
            if (!shared && other.shared) {
                items = other.items;
            } else {
                other.items = items;
            }
            shared = other.shared = true;
        }
        return result;
    }

    @Override
    public int hashCode() {
        return items.hashCode();
    }
}

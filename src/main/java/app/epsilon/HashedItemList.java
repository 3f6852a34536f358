package app.epsilon;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of action records with an index by record hash, so that a record equal to a given one
 * is found without scanning the list. The index catches up lazily: records added or replaced
 * since the last lookup are indexed on the next one.
 */
final class HashedItemList {
    static final int[] EMPTY_INTS = new int[0];

    final List<ActionRecord> items = new ArrayList<>();
    private final IntIndexMap index = new IntIndexMap(this, record -> ((ActionRecord) record).computeHash());

    void add(ActionRecord record) {
        items.add(record);
    }

    /**
     * Replaces the record at the position; a record of another hash drops the index, which is then
     * rebuilt on the next lookup.
     */
    void set(int position, ActionRecord record) {
        index.invalidate(position, record);
        items.set(position, record);
    }

    /**
     * The position of the first record equal to the given one, or -1.
     */
    int indexOf(ActionRecord record) {
        for (int i = index.size; i < items.size(); i++) {
            index.insert(i, items.get(i));
        }
        for (int entry = index.findIndex(record.computeHash()); entry != 0; entry = index.nextOf(entry)) {
            if (items.get(entry - 1).equals(record)) {
                return entry - 1;
            }
        }
        return -1;
    }
}

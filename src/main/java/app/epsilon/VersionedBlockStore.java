package app.epsilon;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The block changes a branch holds back: the pending entries by block key (TimedEntry.time() is
 * the packed position) and the journal, the order in which buffered entries were applied since
 * the journal was last cleared. A buffer (Checks) sits at an offset in the journal. Branches
 * share a store, so every change but clearJournal makes a new one.
 */
final class VersionedBlockStore {
    private final Map<Long, TimedEntry> pending;
    private final List<TimedEntry> journal;

    VersionedBlockStore() {
        this(new LinkedHashMap<>(), new ArrayList<>());
    }

    private VersionedBlockStore(Map<Long, TimedEntry> pending, List<TimedEntry> journal) {
        this.pending = pending;
        this.journal = journal;
    }

    boolean contains(long key) {
        return pending.containsKey(key);
    }

    /** Number of pending entries. */
    int size3() {
        return pending.size();
    }

    int journalSize() {
        return journal.size();
    }

    /** The pending entries of the given keys, in the keys' order; keys not held are skipped. */
    List<TimedEntry> getEntries(List<Long> keys, StepCounter budget) {
        Budgets.charge(budget, keys.size());
        List<TimedEntry> found = new ArrayList<>(keys.size());
        for (long key : keys) {
            TimedEntry entry = pending.get(key);
            if (entry != null) found.add(entry);
        }
        return found;
    }

    /**
     * A store with the entries pending and inserted into the journal at offset; a negative
     * offset, or one past the end, appends them.
     */
    VersionedBlockStore rebase(List<TimedEntry> entries, int offset, StepCounter budget) {
        Budgets.charge(budget, pending.size() + journal.size() + entries.size());
        Map<Long, TimedEntry> nextPending = new LinkedHashMap<>(pending);
        for (TimedEntry entry : entries) nextPending.put(entry.time(), entry);
        List<TimedEntry> nextJournal = new ArrayList<>(journal.size() + entries.size());
        int at = offset < 0 || offset > journal.size() ? journal.size() : offset;
        nextJournal.addAll(journal.subList(0, at));
        nextJournal.addAll(entries);
        nextJournal.addAll(journal.subList(at, journal.size()));
        return new VersionedBlockStore(nextPending, nextJournal);
    }

    /** Whether this store is other with the entries appended to its journal. */
    boolean canMergeWith(VersionedBlockStore other, List<TimedEntry> entries, StepCounter budget) {
        return sameStateAs(other.rebase(entries, -1, budget), budget);
    }

    /** Whether this store is other with the entries put into its journal at start. */
    boolean canRebaseOnto(VersionedBlockStore other, List<TimedEntry> entries, int start, StepCounter budget) {
        if (start > other.journal.size()) return false;
        return sameStateAs(other.rebase(entries, start, budget), budget);
    }

    boolean sameStateAs(VersionedBlockStore other, StepCounter budget) {
        if (other == this) return true;
        Budgets.charge(budget, pending.size() + journal.size());
        return pending.equals(other.pending) && journal.equals(other.journal);
    }

    /** Whether every buffer's offset still falls within the journal, so that it can be rebased. */
    boolean fitsCapacity(List<Checks> buffers, StepCounter budget) {
        Budgets.charge(budget, buffers.size());
        for (Checks buffer : buffers) {
            if (buffer.offset() > journal.size()) return false;
        }
        return true;
    }

    /** A snapshot with every buffer's entries applied at its offset, in the list's order. */
    VersionedBlockStore applyOperations(List<Checks> buffers, StepCounter budget) {
        VersionedBlockStore snapshot = this;
        for (Checks buffer : buffers) {
            snapshot = snapshot.rebase(buffer.entries(), buffer.offset(), budget);
        }
        return snapshot;
    }

    /**
     * Whether a buffer key stands in the journal between the first and the last of the completed
     * keys, so that the completed changes do not follow one another.
     */
    boolean hasPath(List<Long> completedKeys, List<Long> bufferKeys, StepCounter budget) {
        Budgets.charge(budget, journal.size());
        Set<Long> completed = new HashSet<>(completedKeys);
        Set<Long> buffered = new HashSet<>(bufferKeys);
        int first = -1;
        int last = -1;
        for (int i = 0; i < journal.size(); i++) {
            if (completed.contains(journal.get(i).time())) {
                if (first < 0) first = i;
                last = i;
            }
        }
        for (int i = first + 1; i < last; i++) {
            if (buffered.contains(journal.get(i).time())) return true;
        }
        return false;
    }

    /**
     * Takes the entries due by currentTicks out of the session's store (the session gets a new
     * one) and returns them in the order they were held back; the journal keeps them.
     */
    List<TimedEntry> pollExpired(PredictionPlayer session, int currentTicks) {
        Budgets.charge(session.tracker, pending.size());
        List<TimedEntry> expired = new ArrayList<>();
        Map<Long, TimedEntry> left = new LinkedHashMap<>();
        for (TimedEntry entry : pending.values()) {
            if (dueTick(entry) <= currentTicks) expired.add(entry);
            else left.put(entry.time(), entry);
        }
        if (!expired.isEmpty()) session.pendingEffects = new VersionedBlockStore(left, new ArrayList<>(journal));
        return expired;
    }

    void clearJournal() {
        journal.clear();
    }

    // The tick an entry is due: its sample's first value, which Checks.level() reads as well.
    private static int dueTick(TimedEntry entry) {
        return entry.sample().amount();
    }
}

package app.epsilon;

import java.util.ArrayList;
import java.util.List;

/**
 * The timeline of the client's ticks that the predicted branches replay: one BlockEntry per tick,
 * oldest first. Ticks older than every branch can be dropped.
 */
final class BlockPath {
    private final List<BlockEntry> entries = new ArrayList<>();
    private int lockedUntil = Integer.MIN_VALUE;

    /** Charges the ticks a replay walked through to the counter, when there is one. */
    static void recordSteps(StepCounter counter, int steps) {
        if (counter != null) {
            counter.addSteps(steps);
        }
    }

    static int indexOf(List<BlockEntry> entries, int tick) {
        int low = 0;
        int high = entries.size();
        while (low < high) {
            int mid = (low + high) >>> 1;
            if (entries.get(mid).tick() < tick) {
                low = mid + 1;
            } else {
                high = mid;
            }
        }
        return low;
    }

    int count() {
        return entries.size();
    }

    BlockEntry get(int index) {
        return entries.get(index);
    }

    int indexOf(int tick) {
        return indexOf(entries, tick);
    }

    BlockPathIndex snapshot() {
        return new BlockPathIndex(entries);
    }

    /** The entry of the newest tick, opening the next tick when the newest is sealed. */
    BlockEntry open() {
        if (entries.isEmpty() || entries.getLast().isSealed()) {
            entries.add(new BlockEntry(entries.isEmpty() ? 0 : entries.getLast().tick() + 1));
        }
        return entries.getLast();
    }

    /** Whether the newest tick is still open. */
    boolean isPending() {
        return !entries.isEmpty() && !entries.getLast().isSealed();
    }

    int currentTick() {
        return entries.isEmpty() ? 0 : entries.getLast().tick();
    }

    /** Keeps ticks up to the given one from being replayed again. */
    void lockUntil(int tick) {
        lockedUntil = Math.max(lockedUntil, tick);
    }

    boolean isLocked(int tick) {
        return tick <= lockedUntil;
    }

    /** Drops every tick older than the given one. */
    void dropBefore(int tick) {
        entries.subList(0, indexOf(tick)).clear();
    }
}

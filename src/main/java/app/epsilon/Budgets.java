package app.epsilon;

import java.util.ArrayList;
import java.util.List;

/**
 * Charges the work of scanning or copying a number of entries to the step counters; null counters
 * charge nothing. An instance is a branch's handler of withheld block keys: the keys of the
 * buffered changes (Checks) that the branch has not applied. Branches share a handler, so every
 * change but rebuild makes a new one; two handlers are equal when they hold the same keys.
 */
public final class Budgets {
    private List<BlockChange> keys;

    private Budgets() {
        this(List.of());
    }

    private Budgets(final List<BlockChange> keys) {
        this.keys = List.copyOf(keys);
    }

    static void charge(final StepCounter counter, final int entries) {
        if (counter != null) counter.addU(entries);
    }

    static void consume(final StepCounter counter, final int entries) {
        charge(counter, entries);
    }

    /** The handler once the buffer is applied: its keys are no longer withheld. */
    static Budgets transform(final Budgets handler, final Checks buffer, final StepCounter budget) {
        if (handler == null) return null;
        charge(budget, handler.keys.size());
        final List<BlockChange> left = new ArrayList<>(handler.keys.size());
        for (final BlockChange key : handler.keys) {
            if (!buffer.keys().contains(key)) left.add(key);
        }
        return new Budgets(left);
    }

    /** The branch takes the buffer, so its handler stops withholding the buffer's keys. */
    static void assign(final PredictionPlayer branch, final Checks buffer) {
        branch.actionHandler = transform(branch.actionHandler, buffer, branch.tracker);
    }

    /** The handler withholds exactly the keys of the buffers still pending. */
    static void rebuild(final Budgets handler, final List<BlockChange> keys, final StepCounter budget) {
        charge(budget, keys.size());
        handler.keys = List.copyOf(keys);
    }

    /** The handler with every buffer dropped: nothing withheld. */
    static Budgets detach(final Budgets handler, final StepCounter budget) {
        charge(budget, handler.keys.size());
        return new Budgets();
    }

    /** Whether the handler withholds nothing. */
    static boolean isStable(final Budgets handler, final StepCounter budget) {
        charge(budget, 1);
        return handler.keys.isEmpty();
    }

    /**
     * The packed position of the first key the handler withholds, or Checks.NO_KEY when it
     * withholds none. The handler keeps no times, so every withheld key is due at any tick.
     */
    static long keyAt(final Budgets handler, final int currentTicks, final StepCounter budget) {
        charge(budget, handler.keys.size());
        if (handler.keys.isEmpty()) return Checks.NO_KEY;
        final BlockChange first = handler.keys.getFirst();
        return WorldChunk.packLocal(first.x(), first.y(), first.z());
    }

    /**
     * A key that the handler withholds but no pending buffer holds: the branch stops withholding
     * it and goes on as the only branch. Null when the handler does not withhold the key.
     */
    static List<PredictionPlayer> splitBy(final PredictionPlayer session, final long key) {
        final Budgets handler = session.actionHandler;
        charge(session.tracker, handler.keys.size());
        final List<BlockChange> left = new ArrayList<>(handler.keys.size());
        for (final BlockChange k : handler.keys) {
            if (WorldChunk.packLocal(k.x(), k.y(), k.z()) != key) left.add(k);
        }
        if (left.size() == handler.keys.size()) return null;
        session.actionHandler = new Budgets(left);
        return List.of(session);
    }

    /** This branch's own copy of the handler, so that a later rebuild changes no other branch. */
    Budgets refresh(final StepCounter budget) {
        charge(budget, keys.size());
        return new Budgets(keys);
    }

    @Override
    public boolean equals(final Object other) {
        return other instanceof Budgets that && keys.equals(that.keys);
    }

    @Override
    public int hashCode() {
        return keys.hashCode();
    }
}

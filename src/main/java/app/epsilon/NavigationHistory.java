package app.epsilon;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

/**
 * The prediction queue of a MovementPredictor: the player it predicts ahead from, and each state
 * it stepped through, with the safe location and aim candidate that came with it. A step may end
 * the prediction (a step function that gives null leaves the queue inactive). The queue can step
 * back, go back to where it was last settled, or to where it started.
 */
final class NavigationHistory {
    /** The most sample periods a prediction runs ahead of its start. */
    static final long historyLimit = 20;

    private record Entry(PredictionPlayer player, LocationRecord state, AimCandidate path) {
    }

    private final List<Entry> entries = new ArrayList<>();
    private int index = -1;
    private int settled;
    private boolean paused;
    private boolean held;
    private boolean busy;
    private boolean collided;

    /** Starts a new prediction from the player. */
    void start(PredictionPlayer player) {
        open(new Entry(player, null, null), false);
    }

    void openWithFlag(PredictionPlayer player, boolean paused) {
        open(new Entry(player, null, null), paused);
    }

    void navigateWithPath(PredictionPlayer player, AimCandidate path) {
        open(new Entry(player, null, path), false);
    }

    void navigateWithState(PredictionPlayer player, LocationRecord state) {
        open(new Entry(player, state, null), false);
    }

    private void open(Entry entry, boolean paused) {
        entries.clear();
        entries.add(entry);
        index = 0;
        settled = 0;
        this.paused = paused;
        held = false;
        busy = true;
        collided = false;
    }

    boolean isActive() {
        return index >= 0 && entries.get(index).player() != null;
    }

    PredictionPlayer getCurrent() {
        return isActive() ? entries.get(index).player() : null;
    }

    LocationRecord peekEntry() {
        return index >= 0 ? entries.get(index).state() : null;
    }

    AimCandidate peekPath() {
        return index >= 0 ? entries.get(index).path() : null;
    }

    /** Steps on from a copy of the current player, keeping the current state to come back to. */
    void advance(UnaryOperator<PredictionPlayer> step) {
        if (!isActive()) {
            return;
        }
        Entry current = entries.get(index);
        entries.subList(index + 1, entries.size()).clear();
        entries.add(new Entry(step.apply(current.player().copy()), current.state(), current.path()));
        index++;
    }

    /**
     * Steps on from the current player itself, dropping what lay ahead of it. The step may still
     * read or replace the current state (MovementPredictor.simulateEntity does).
     */
    void moveTo(UnaryOperator<PredictionPlayer> step) {
        if (!isActive()) {
            return;
        }
        Entry current = entries.get(index);
        PredictionPlayer next = step.apply(current.player());
        entries.subList(index, entries.size()).clear();
        entries.add(new Entry(next, current.state(), current.path()));
    }

    void replaceCurrent(UnaryOperator<PredictionPlayer> step) {
        if (!isActive()) {
            return;
        }
        Entry current = entries.get(index);
        entries.set(index, new Entry(step.apply(current.player()), current.state(), current.path()));
    }

    void replaceWith(PredictionPlayer player) {
        if (index >= 0) {
            Entry current = entries.get(index);
            entries.set(index, new Entry(player, current.state(), current.path()));
        }
    }

    void clear() {
        entries.clear();
        index = -1;
        settled = 0;
        paused = false;
        held = false;
        busy = false;
        collided = false;
    }

    /** Drops every state before the current one. */
    void flush() {
        if (index > 0) {
            entries.subList(0, index).clear();
            settled = Math.max(0, settled - index);
            index = 0;
        }
    }

    /** Marks the current state as the one goBackToStart returns to. */
    void settle() {
        settled = Math.max(index, 0);
    }

    void goBackToStart() {
        if (index >= 0) {
            index = Math.min(settled, entries.size() - 1);
        }
    }

    void rewind() {
        if (index >= 0) {
            index = 0;
        }
    }

    void stepBack() {
        if (index > 0) {
            index--;
        }
    }

    void hold() {
        held = true;
    }

    void release() {
        held = false;
    }

    boolean isPaused() {
        return paused || held;
    }

    void clearBusy() {
        busy = false;
    }

    boolean isBusy() {
        return busy;
    }

    void markCollided() {
        collided = true;
    }

    /** Whether the prediction collided while effects that change the motion were in force. */
    boolean hasEffects(List effects) {
        return collided && !effects.isEmpty();
    }

    /** The earliest tick any predicted state stands at; Integer.MAX_VALUE without states. */
    int minDepth() {
        int min = Integer.MAX_VALUE;
        for (Entry entry : entries) {
            if (entry.player() != null) {
                min = Math.min(min, entry.player().tick);
            }
        }
        return min;
    }
}

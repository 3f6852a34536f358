package app.epsilon;

import java.util.BitSet;

/**
 * The handle that a Guard reads: the mode it reports, and the slots that are held in the
 * secondary set. A Guard in DEFAULT mode refuses to read a slot that is held.
 */
final class ValueSmoother {
    int mode;
    final Slots secondary = new Slots();

    ValueSmoother(int mode) {
        this.mode = mode;
    }

    /** A set of held slot indices. */
    static final class Slots {
        private final BitSet held = new BitSet();

        boolean isHeld(int slot) {
            return slot >= 0 && held.get(slot);
        }

        void hold(int slot) {
            held.set(slot);
        }

        void release(int slot) {
            held.clear(slot);
        }
    }
}

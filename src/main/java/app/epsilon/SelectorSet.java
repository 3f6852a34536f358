package app.epsilon;

import java.util.BitSet;

/**
 * A set of selector indexes. The bits are copied in and out, so a set never changes after it is
 * made.
 */
public record SelectorSet(BitSet bits) {
    public SelectorSet {
        bits = (BitSet) bits.clone();
    }

    @Override
    public BitSet bits() {
        return (BitSet) bits.clone();
    }
}

package app.epsilon;

import java.util.List;

/**
 * A pool of sound entries of one type, at an index. As a filter's condition it compares its
 * entries (the operands) against a bound, held as the bits of a double: operand < bound when
 * closed, else operand <= bound.
 */
public record SoundPool(ToneType type, int index, List entries, long boundBits, boolean closed) {
    List operands() {
        return entries;
    }

    boolean isClosed() {
        return closed;
    }
}

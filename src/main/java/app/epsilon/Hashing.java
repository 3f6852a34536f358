package app.epsilon;

import java.util.Objects;

/**
 * Order-sensitive hash folding: mixing the same values in another order gives another hash.
 */
final class Hashing {
    private Hashing() {
    }

    static int mixHash(int hash, int value) {
        return 31 * hash + value;
    }

    /**
     * The hash of a value that may be null; null hashes to 0.
     */
    static int hashOf(Object value) {
        return Objects.hashCode(value);
    }

    /**
     * Spreads a slot hash so that nearby slot hashes differ in their high bits too.
     */
    static int hashSlot(int slotHash) {
        int h = slotHash * 0x9E3779B9;
        return h ^ (h >>> 16);
    }
}

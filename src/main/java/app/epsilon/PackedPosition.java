package app.epsilon;

/**
 * Packs a block position into one long: 26 bits of x, 26 bits of z and 12 bits of y, each signed.
 */
final class PackedPosition {
    private static final int XZ_BITS = 26;
    private static final int Y_BITS = 12;
    private static final long XZ_MASK = (1L << XZ_BITS) - 1;
    private static final long Y_MASK = (1L << Y_BITS) - 1;

    private PackedPosition() {
    }

    static long packLocal(int x, int y, int z) {
        return ((x & XZ_MASK) << (XZ_BITS + Y_BITS)) | ((z & XZ_MASK) << Y_BITS) | (y & Y_MASK);
    }

    static int unpackX(long key) {
        return (int) (key >> (XZ_BITS + Y_BITS));
    }

    static int unpackY(long key) {
        return (int) (key << (64 - Y_BITS) >> (64 - Y_BITS));
    }

    static int unpackZ(long key) {
        return (int) (key << (64 - XZ_BITS - Y_BITS) >> (64 - XZ_BITS));
    }
}

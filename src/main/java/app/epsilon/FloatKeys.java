package app.epsilon;

/**
 * Maps floats to int keys whose signed order is the numeric order, so a range of keys holds every
 * float between two bounds (-0.0 sorts just below 0.0), and back.
 */
final class FloatKeys {
    private FloatKeys() {
    }

    static int toKey(float value) {
        int bits = Float.floatToRawIntBits(value);
        return bits ^ ((bits >> 31) & Integer.MAX_VALUE);
    }

    static float fromKey(int key) {
        return Float.intBitsToFloat(key ^ ((key >> 31) & Integer.MAX_VALUE));
    }
}

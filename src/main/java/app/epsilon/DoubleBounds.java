package app.epsilon;

/** Per-slot lower and upper values. */
record DoubleBounds(double[] lows, double[] highs) {
    double lowerAt(int slot) {
        return lows[slot];
    }

    double upperAt(int slot) {
        return highs[slot];
    }
}

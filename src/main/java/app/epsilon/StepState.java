package app.epsilon;

/**
 * The step kind of an entity's move with two words of step-range bits; a BitMask narrows the bits
 * with withBits.
 */
record StepState(StepKind kind, long lowBits, long highBits) {
    static final StepState DEFAULT = new StepState(StepKind.DEFAULT, 0L, 0L);

    StepState withBits(long lowBits, long highBits) {
        return new StepState(kind, lowBits, highBits);
    }
}

package app.epsilon;

/**
 * A float interval [min, max]; a sample is read as an offset from min that cannot pass max.
 */
record FloatRange(float min, float max) {
    float applyOffset(float sample) {
        return Math.min(min + sample, max);
    }
}

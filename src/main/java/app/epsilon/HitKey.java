package app.epsilon;

/**
 * Raw double bits per axis, so equality means identical bit patterns.
 */
record HitKey(long xBits, long yBits, long zBits) {
}

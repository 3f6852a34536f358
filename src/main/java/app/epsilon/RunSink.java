package app.epsilon;

/** Receives a run given by its first and last key. */
interface RunSink {
    void hand(long start, long end);
}

package app.epsilon;

/** How a recorded probe was made: while gliding, in plain movement, or as a single block test. */
enum ProbeContext {
    GLIDING,
    DEFAULT,
    BLOCK
}

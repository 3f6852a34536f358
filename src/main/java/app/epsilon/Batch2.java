package app.epsilon;

/** A variant command that no caller builds or reads; it carries nothing. */
record Batch2() implements Variant {
}

package app.epsilon;

/** A weighted sweep request; no caller reads any part of it, so it carries none. */
record Weighted() implements Variant {
}

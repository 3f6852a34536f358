package app.epsilon;

/** One branch of an expanded path: the state it leads to. */
record Branch(Object value) {
}

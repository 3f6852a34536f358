package app.epsilon;

/**
 * How a connection's packets are read: whether the swings of other entities are ignored.
 */
record InputSettings(boolean ignoreSwings) {
    static final InputSettings DEFAULT = new InputSettings(false);
}

package app.epsilon;

/**
 * A box given by an origin corner and a single extent shared by all axes.
 */
record Box(int originX, int originY, int originZ, int extent) implements Selection {}

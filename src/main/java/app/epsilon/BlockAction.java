package app.epsilon;

/** A digging step or block edit a client sent: its kind, sequence number, block position and face. */
record BlockAction(BlockKind kind, int sequence, int x, int y, int z, int face) {
}

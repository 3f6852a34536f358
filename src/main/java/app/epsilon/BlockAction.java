package app.epsilon;

/**
 * A digging step or block edit a client sent: its kind, sequence number, block position, face,
 * and whether the client sent it itself (DIRECT) or it follows from another action (INDIRECT).
 */
record BlockAction(BlockKind kind, int sequence, int x, int y, int z, int face, ActionOrigin origin)
        implements Operation {
    // A packet the client sent is a direct action.
    BlockAction(BlockKind kind, int sequence, int x, int y, int z, int face) {
        this(kind, sequence, x, y, z, face, ActionOrigin.DIRECT);
    }
}

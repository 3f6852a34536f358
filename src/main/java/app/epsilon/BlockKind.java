package app.epsilon;

/** The kind of a block action: a digging step, or the block a command, structure or test packet edits. */
enum BlockKind {
    DEFAULT,
    START,
    CANCEL,
    FINISH,
    SWAP,
    STEPPED,
    COMMAND,
    STRUCTURE,
    TEST,
    TEST_INSTANCE
}

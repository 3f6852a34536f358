package app.epsilon;

/**
 * How a message met the chat filter.
 */
enum ChatMode {
    MATCHED
}

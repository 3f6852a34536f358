package app.epsilon;

/**
 * State of a server's link.
 */
public enum LinkState {
    CONNECTING,
    CONNECTED,
    RECONNECTING,
    DISCONNECTED
}

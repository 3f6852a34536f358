package app.epsilon;

/**
 * State of one player's view; a Viewer starts as PENDING.
 */
enum ViewState {
    PENDING
}

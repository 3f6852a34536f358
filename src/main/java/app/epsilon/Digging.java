package app.epsilon;

/**
 * The stage of a block being dug: started, in progress, finished or cancelled.
 */
enum Digging {
    START,
    PROGRESS,
    FINISH,
    CANCEL
}

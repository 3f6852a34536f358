package app.epsilon;

/**
 * The four reporting levels, in order.
 */
enum Reporting {
    FIRST,
    SECOND,
    THIRD,
    FOURTH
}

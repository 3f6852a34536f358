package app.epsilon;

/**
 * Where a snapshot of the frontier search leads: a frontier, or an extension of one.
 */
sealed interface Origin permits Frontier, Extension {
}

package app.epsilon;

/**
 * Life of a CancellableTask: it runs or is cancelled once, from PENDING.
 */
enum TaskState {
    PENDING,
    RUNNING,
    CANCELLED
}

package app.epsilon;

/**
 * One element of an event batch (see Container): the records that carry a tracked change.
 */
public interface Element {
}

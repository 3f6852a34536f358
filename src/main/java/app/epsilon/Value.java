package app.epsilon;

/**
 * A value node: the records that carry one setting or result.
 */
public interface Value {
}

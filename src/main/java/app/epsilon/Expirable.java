package app.epsilon;

/**
 * Declares no members of its own; it only narrows Lazy by type.
 */
public interface Expirable extends Lazy {}

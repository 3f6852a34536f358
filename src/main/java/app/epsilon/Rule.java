package app.epsilon;

/**
 * A rule that a RuleHolder element carries; its equality is the implementing type's own.
 */
public interface Rule {
}

package app.epsilon;

/**
 * How a step was taken: the default one, stepping onto a block, or the original or alternative
 * branch of a split step.
 */
public enum StepKind {
    DEFAULT,
    STEP_ON,
    ORIGINAL,
    ALTERNATIVE
}

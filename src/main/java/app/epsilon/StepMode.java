package app.epsilon;

/**
 * How MoveResolver.resolveAll emits steps: DEFAULT expands pending results in place, DIRECT also
 * emits in direct mode, SIMPLE leaves pending results unexpanded.
 */
public enum StepMode {
    DEFAULT,
    DIRECT,
    SIMPLE
}

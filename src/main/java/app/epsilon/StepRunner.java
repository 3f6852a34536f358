package app.epsilon;

/**
 * Functional interface для шага.
 */
@FunctionalInterface
interface StepRunner {
    /**
     * This runs one step for the given search vector and returns its four parts together.
     */
    StepOutcome run(Vec3 search);
}

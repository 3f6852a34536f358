package app.epsilon;

/**
 * The indices array is stored as given, and record equality compares it by reference.
 */
record Segment3(Vec3 placement,
                StepOutcome template,
                int[] indices,
                int count,
                ValidationState marker) {
}

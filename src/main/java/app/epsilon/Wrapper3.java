package app.epsilon;

/**
 * Equality delegates to the wrapped Measure's own equals method.
 */
public record Wrapper3(Measure inner) implements Block {
}

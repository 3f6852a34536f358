/*
 * Samples a guarded source through the context; index comes from the source.
 */
package app.epsilon;

public record SourceLookup(Guard source) implements Vector {
    @Override
    public double evaluate(EvalContext context, Transform2 transform) {
        // The context does the sampling; this record only supplies the source and transform.
        return context.sample(source, transform);
    }

    @Override
    public int index() {
        return source.read();
    }
}

package app.epsilon;

/**
 * The pipeline a ChainBuilder ends with; direct is true when it was collected as it stood,
 * without pulling from the builder's source.
 */
public record BuiltPipeline(Pipeline pipeline, boolean direct) {
}

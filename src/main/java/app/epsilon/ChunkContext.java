package app.epsilon;

/**
 * What a world query looks for in the blocks it covers; DEFAULT is the plain query.
 */
public enum ChunkContext {
    DEFAULT
}

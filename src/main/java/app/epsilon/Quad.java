package app.epsilon;

/** A contour request over the cells a sampler marks, at the position given by three expressions. */
record Quad(Vector xRef, Vector yRef, Vector zRef, Sampler sampler) implements Variant {
    /** One value per block cell; cells with equal values belong together. */
    @FunctionalInterface
    interface Sampler {
        long sample(Collider mover, int x, int y, int z);
    }
}

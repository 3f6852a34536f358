package app.epsilon;

/** A contour request at three position expressions, sampled yOffset blocks up, under a scale. */
record Triangle(Bundle scale, Vector xRef, Vector yRef, Vector zRef, int yOffset) implements Variant {
}

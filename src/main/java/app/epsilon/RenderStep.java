/*
 * Holds one render step's inputs; render passes the chain's length, plus bounds, shear and the
 * chain wrapped as identity, into its Constraint.
 */
package app.epsilon;

record RenderStep(SpanPair item, BoundingBox2 relSpan, Constraint func, ClipBounds bounds, double shear, Vec3 pathDisplay) {
    Constraint render(TransformChain rel) {
        return func.apply(new HashedKey(rel.getLength(), new RenderArgs(bounds, shear, new SourceIdentity(rel))));
    }
}

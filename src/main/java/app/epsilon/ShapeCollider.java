package app.epsilon;

import java.util.List;

/**
 * Links a sprite's path to the boxes it is tested against.
 */
final class ShapeCollider {
    private ShapeCollider() {}

    /**
     * The sprite's path looked at from the low corner of the bundle's box, as TransformChain does for
     * its own box tests.
     */
    static Mapper resolveTransform(SpriteState subject, Bundle3 data) {
        BoundingBox2 box = data.player();
        return subject.bodyRef().makeEvaluator(new Vec3(box.minX(), box.minY(), box.minZ()));
    }

    /**
     * Whether the bundle's result, carried through the node's path, surely fits its box (TRUE),
     * surely does not (FALSE), or cannot be told (null, also when there is no result). Two
     * bundles classify alike only when these agree.
     */
    static Boolean classifyResult(TransformChain ctx, Bundle3 bundle) {
        if (bundle.result() == null) {
            return null;
        }
        return ctx.testAgainst(bundle.player(), List.of(ctx.evaluate(bundle.result())));
    }
}

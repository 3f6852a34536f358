package app.epsilon;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps a placement's segments in step with its shapes: when a partner joins, every segment is
 * carried through the partner's transforms; when a layer moves, every segment is cut to what the
 * placement still covers.
 */
final class TeleportBatcher {
    private TeleportBatcher() {
    }

    /**
     * The segments carried through the partner's transforms: each box by its corners, each pivot
     * as a point. Null when a box comes out inverted, so the segments cannot follow the partner.
     * The shape itself is not carried: the partner already holds it (ShapeSweep.fitsInside).
     */
    static List<SpriteState> rebaseRelative(Shape shape, BoxTransforms partner, List<SpriteState> segments) {
        List<SpriteState> rebased = new ArrayList<>(segments.size());
        for (SpriteState segment : segments) {
            BoundingBox2 box = partner.carryBox(segment.shape());
            if (box.isInverted()) {
                return null;
            }
            Vec3 pivot = segment.pivot() == null ? null : partner.transform(segment.pivot());
            rebased.add(new SpriteState(box, segment.sensors(), segment.bodyRef(), segment.owner(), pivot));
        }
        return rebased;
    }

    /**
     * The segments cut to the box of the placement of shape and partner (the shape alone without a
     * partner). A segment left with no room is dropped, and a pivot outside its cut box is cleared.
     */
    static List<SpriteState> transform(Shape shape, BoxTransforms partner, List<SpriteState> segments) {
        BoundingBox2 bounds = partner == null ? shape.toPaint()
                : ShapeSweep.computeBounds(shape, YawTransform.IDENTITY, partner, null);
        List<SpriteState> cut = new ArrayList<>(segments.size());
        if (bounds == null) {
            return cut;
        }
        for (SpriteState segment : segments) {
            BoundingBox2 box = segment.shape();
            BoundingBox2 inside = new BoundingBox2(Math.max(box.minX(), bounds.minX()), Math.min(box.maxX(), bounds.maxX()),
                    Math.max(box.minY(), bounds.minY()), Math.min(box.maxY(), bounds.maxY()),
                    Math.max(box.minZ(), bounds.minZ()), Math.min(box.maxZ(), bounds.maxZ()));
            if (inside.isInverted()) {
                continue;
            }
            Vec3 pivot = segment.pivot() != null && inside.containsPoint(segment.pivot()) ? segment.pivot() : null;
            cut.add(new SpriteState(inside, segment.sensors(), segment.bodyRef(), segment.owner(), pivot));
        }
        return cut;
    }
}

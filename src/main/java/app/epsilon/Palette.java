package app.epsilon;

import java.util.List;

/**
 * The frame of a Translator's target space: local coordinates (w, u, h) sit at origin + (w, u, h),
 * and a source point goes there by the Translator's two turns, then through each displacer in
 * order (as Translator.boundingBox bounds it).
 */
record Palette(Vec3 origin, List<Transform> displacers) {
    Palette {
        displacers = List.copyOf(displacers);
    }

    // The double a float end of a range stands for.
    static double toDouble(float value) {
        return value;
    }

    Vec3 point(double w, double u, double h) {
        return new Vec3(origin.x() + w, origin.y() + u, origin.z() + h);
    }

    /**
     * The target point of source point p: (y, z) turned by (cos, sin) into (u, v), then (x, v) by
     * (scaleU, scaleV) into (w, h), as Translator.matches and boundingBox turn them.
     */
    Vec3 apply(Vec3 p, float cos, float sin, float scaleU, float scaleV) {
        double v = Translator.projectV(p.y(), p.z(), cos, sin);
        Vec3 out = point(Translator.projectU(p.x(), v, scaleU, scaleV), Translator.projectU(p.y(), p.z(), cos, sin),
                Translator.projectV(p.x(), v, scaleU, scaleV));
        for (Transform displacer : displacers) {
            out = displacer.apply(out);
        }
        return out;
    }

    // How many steps the frame adds to a point.
    int count() {
        return displacers.size();
    }

    // The box grown to also hold where the displacer moves its corners.
    static BoundingBox2 expand(BoundingBox2 box, Transform displacer) {
        BoundingBox2 out = box;
        for (int corner = 0; corner < 8; corner++) {
            Vec3 p = displacer.apply(new Vec3((corner & 1) == 0 ? box.minX() : box.maxX(),
                    (corner & 2) == 0 ? box.minY() : box.maxY(), (corner & 4) == 0 ? box.minZ() : box.maxZ()));
            out = out.union(new BoundingBox2(p.x(), p.x(), p.y(), p.y(), p.z(), p.z()));
        }
        return out;
    }
}

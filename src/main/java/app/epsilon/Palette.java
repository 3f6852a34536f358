package app.epsilon;

import java.util.List;

/**
 * The frame of a Translator's source space: local coordinates (w, u, h) sit at origin + (w, u, h),
 * and a source point goes to the world by undoing the Translator's two turns, then through each
 * displacer in order.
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
     * The world point of source point p. Translator turns (y, z) by (cos, sin) into (u, v), then
     * (x, v) by (scaleU, scaleV) into (w, h); this turns them back.
     */
    Vec3 apply(Vec3 p, float cos, float sin, float scaleU, float scaleV) {
        double w = p.x() - origin.x(), u = p.y() - origin.y(), h = p.z() - origin.z();
        double x = w * scaleU - h * scaleV;
        double v = w * scaleV + h * scaleU;
        double y = u * cos - v * sin;
        double z = u * sin + v * cos;
        Vec3 out = new Vec3(x, y, z);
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

package app.epsilon;

/**
 * Builds the sensor of a sweep: a point of bounds meets it when the mapper's residuals on the three
 * axes, less the motion's components, have a squared length of at most limit.
 */
final class CurveBuilder {
    private CurveBuilder() {}

    static Constraint buildConstrainedCurve(Mapper mapper, BoundingBox2 bounds, double mx, double my, double mz,
            double limit) {
        return Constraint.of(true, new ResidualMatcher(mapper, bounds, new double[] {mx, my, mz}, limit));
    }

    private record ResidualMatcher(Mapper mapper, BoundingBox2 bounds, double[] motion, double limit)
            implements Matcher {
        @Override
        public boolean matches(Vec3 point) {
            if (!bounds.containsPoint(point)) {
                return false;
            }
            double sum = 0;
            for (int axis = 0; axis < 3; axis++) {
                double d = mapper.evaluate(axis, point.component(axis)).position(axis) - motion[axis];
                sum += d * d;
            }
            return sum <= limit;
        }

        /**
         * From the residual ranges over the box: TRUE when even the farthest corner of them is
         * within limit, FALSE when the nearest is not or the box leaves bounds, else null.
         */
        @Override
        public Boolean matchesBox(BoundingBox2 cell) {
            if (!bounds.intersects(cell)) {
                return Boolean.FALSE;
            }
            double near = 0, far = 0;
            for (int axis = 0; axis < 3; axis++) {
                Interval3 r = mapper.createKeyframe(axis, cell.min(axis), cell.max(axis)).position();
                double lo = r.lowerBound() - motion[axis], hi = r.upperBound() - motion[axis];
                double n = lo > 0 ? lo : hi < 0 ? -hi : 0;
                double f = Math.max(Math.abs(lo), Math.abs(hi));
                near += n * n;
                far += f * f;
            }
            if (near > limit) {
                return Boolean.FALSE;
            }
            return far <= limit && bounds.containsBox(cell) ? Boolean.TRUE : null;
        }
    }
}

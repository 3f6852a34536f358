package app.epsilon;

/**
 * A node's chain of steps looked at around one input: the point it gives there, and per axis the
 * ranges (Keyframe) or the position and rotation it gives when that axis of the input alone
 * changes. Each answer is built on the parent's answer and run through the node's step, or read
 * from the node's PathCache when it has one.
 */
final class Mapper {
    private final TransformChain node;
    private final Vec3 input;

    Mapper(TransformChain node, Vec3 input) {
        this.node = node;
        this.input = input;
    }

    /** The node whose chain this looks at. */
    TransformChain source() {
        return node;
    }

    /**
     * The point the chain gives at the input.
     */
    Transform2 position() {
        return node.evaluate(input);
    }

    /**
     * The point the chain gives when the input on the axis is value, the other axes kept; as in
     * Transform2, any axis other than 0 or 1 is Z.
     */
    Transform2 evaluate(int axis, double value) {
        return node.evaluate(new Vec3(axis == 0 ? value : input.x(), axis == 1 ? value : input.y(),
                axis != 0 && axis != 1 ? value : input.z()));
    }

    /**
     * One keyframe per axis, each over the box's range of the input on that axis.
     */
    Keyframe[] keyframes(BoundingBox2 box) {
        Keyframe[] keyframes = new Keyframe[3];
        for (int axis = 0; axis < keyframes.length; axis++) {
            keyframes[axis] = createKeyframe(axis, box.min(axis), box.max(axis));
        }
        return keyframes;
    }

    /**
     * The ranges of position, rotation and scale on the axis while the input on that axis runs
     * from first to second, the other axes kept at the input. At the root the position and scale
     * are the root state's and the rotation is the input range itself.
     */
    Keyframe createKeyframe(int axis, double first, double second) {
        if (node.getLength() == 0) {
            Rect state = node.getState();
            double position = axis == 0 ? state.left() : axis == 1 ? state.top() : state.right();
            return new Keyframe(axis, Interval3.point(position), Interval3.span(first, second),
                    Interval3.point(state.bottom()));
        }
        if (node.getCache() != null) {
            return (Keyframe) node.getCache().lookup(new ShiftNode(input, axis, first, second), node, null);
        }
        TransformChain parent = node.getParent();
        Keyframe seed = parent.makeEvaluator(input).createKeyframe(axis, first, second);
        return node.propagate(axis, seed, node.collectPoints(parent.evaluate(input)));
    }

    /**
     * The box the chain's point may lie in when the input on the axis is value, the other axes
     * kept: on that axis the position range of the keyframe at that one value, on the others the
     * point the chain gives there.
     */
    BoundingBox2 boundsAt(int axis, double value) {
        Transform2 point = evaluate(axis, value);
        Interval3 range = createKeyframe(axis, value, value).position();
        double[] min = {point.positionX(), point.positionY(), point.positionZ()};
        double[] max = min.clone();
        int slot = axis == 0 || axis == 1 ? axis : 2;
        min[slot] = range.min();
        max[slot] = range.max();
        return new BoundingBox2(min[0], max[0], min[1], max[1], min[2], max[2]);
    }

    /**
     * The keyframe on the axis while the input there runs from first to second: its position
     * range holds both ends of boundsAt's box on the axis over that stretch.
     */
    Keyframe boundsOver(int axis, double first, double second) {
        return createKeyframe(axis, first, second);
    }

    /**
     * The position and rotation on the axis when the input on that axis is value.
     */
    double[] sampleVector(int axis, double value) {
        if (node.getLength() == 0) {
            Rect state = node.getState();
            double position = axis == 0 ? state.left() : axis == 1 ? state.top() : state.right();
            return new double[]{position, value};
        }
        if (node.getCache() != null) {
            return (double[]) node.getCache().lookup(new VectorKey(input, axis, value), node, null);
        }
        TransformChain parent = node.getParent();
        double[] sample = parent.makeEvaluator(input).sampleVector(axis, value);
        node.refine(axis, node.collectPoints(parent.evaluate(input)), sample, new double[1]);
        return sample;
    }
}

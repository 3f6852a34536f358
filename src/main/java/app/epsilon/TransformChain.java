/*
 * Builds and evaluates chains of transform steps over a root Rect, where each node holds one step,
 * how many times it repeats (depth), a parent link, a running length, an optional PathCache and a
 * ChangeTracker shared by the whole chain. The extend methods return new nodes: they either raise
 * the depth of a matching wrapper step, append a node, or collapse the chain to a single point on
 * a detached root. Evaluation walks back to the nearest cached ancestor, then applies each node's
 * step depth times in root-to-leaf order. Bounds queries read Mapper keyframes and test whether
 * their ranges have shrunk to single values. Numeric constants are resolved once each through
 * ConstantBootstrap into a shared atomic array, and a failed resolution is stored and rethrown on
 * every later use.
 */
package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Equality and hashing are structural over the whole parent chain and leave out cache and stats,
 * so two chains built separately with equal states, steps and depths are equal.
 */
final class TransformChain {

    /**
     * Resolved while the class initializes, so a failed lookup in cell 0 surfaces then rather than
     * at a later call.
     */
    static final int SEED = zSlot();

    /**
     * The same Rect is passed unchanged to every node derived from a root, so each node of one
     * chain sees the same root state.
     */
    final Rect state;
    /**
     * Null on roots; every other node built here gets a TransformWrapper, DelegatingTransform or
     * IdentityTransform.
     */
    private final Transform4 step;
    /**
     * How many times step is applied when this node is evaluated; 0 on roots and at least 1
     * elsewhere.
     */
    private final int depth;
    private final TransformChain parent;
    /**
     * For the nodes built here, length is the parent's length plus depth, so it counts step
     * applications back to the root rather than nodes.
     */
    final int length;
    /**
     * Computed once in the constructor, and it folds in parent.hash, so it covers the whole chain
     * without walking it again.
     */
    private final int hash;
    /**
     * Set only by extend once a wrapper's depth reaches zAxis(), or carried over from the node
     * being replaced; a non-null cache marks where uncached evaluation stops walking back.
     */
    final transient PathCache cache;

    /**
     * Shared by every node derived from one root, so the counts reported from any node accumulate
     * in one tracker.
     */
    private final ChangeTracker stats;

    TransformChain(Rect state, Transform4 step, int depth, TransformChain parent, int length, PathCache cache, ChangeTracker stats) {
        this.state = state;
        this.step = step;
        this.depth = depth;
        this.parent = parent;
        this.length = length;
        // The fold is ((((stateHash*F1 + stepHash)*F2 + depth)*F3 + parentHash)*F4 + length), with
        // F1 to F4 the four resolved factors; int overflow wraps silently. On a root the step hash
        // is 0 (Objects.hashCode of null) and the parent term is 0, so the hash becomes
        // (((stateHash*F1)*F2)*F3)*F4.
        this.hash = ((((state.hashCode() * stateHashFactor() + Objects.hashCode(step)) * stepHashFactor() + depth)
                    * depthHashFactor() + (parent == null ? 0 : parent.hash)) * parentHashFactor() + length);
        this.cache = cache;
        this.stats = stats;
    }

    Rect getState() {
        return state;
    }

    Transform4 getStep() {
        return step;
    }

    int getDepth() {
        return depth;
    }

    TransformChain getParent() {
        return parent;
    }

    int getLength() {
        return length;
    }

    PathCache getCache() {
        return cache;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof TransformChain)) return false;
        TransformChain node = (TransformChain) other;
        // Comparing the cached hashes first rejects most unequal chains cheaply; only nodes with
        // equal hashes go on to the deep checks below.
        if (hash != node.hash) return false;
        if (length != node.length) return false;
        if (depth != node.depth) return false;
        // Objects.equals on parent recurses up the chain, so a full match costs time proportional
        // to the chain's node count.
        return state.equals(node.state)
            && Objects.equals(step, node.step)
            && Objects.equals(parent, node.parent);
    }

    @Override
    public int hashCode() {
        return hash;
    }

    // Construction ---------------------------------------------------------

    // Root node: no parent, no cache, with a fresh tracker.
    static TransformChain createRoot(Rect state, StepCounter source) {
        return new TransformChain(state, null, 0, null, 0, null, new ChangeTracker(source));
    }

    /**
     * The new root shares existingParent's tracker, so existingParent must be non-null; only its
     * stats are taken, not its state or steps.
     */
    static TransformChain createRootWithStats(Rect state, TransformChain existingParent) {
        return new TransformChain(state, null, 0, null, 0, null, existingParent.stats);
    }

    ChangeTracker getStats() {
        return stats;
    }

    /** Copy of the root state without the parent chain, sharing the stats tracker. */
    private TransformChain detach() {
        return new TransformChain(state, null, 0, null, 0, null, stats);
    }

    /**
     * Counts are reported to this chain's own tracker.
     */
    boolean sameChain(TransformChain other) {
        return sameChain(other, stats);
    }

    private boolean sameChain(TransformChain other, ChangeTracker tracker) {
        // A length or state mismatch returns without reporting any count.
        if (length != other.length || !state.equals(other.state)) {
            return false;
        }
        int visited = 0;
        TransformChain mine = this;
        TransformChain theirs = other;
        // Stopping when both sides reach the same node object skips a shared tail. Because each
        // length is the parent's length plus depth, matching depths keep both lengths equal, so
        // both walks reach a root together. Caches are not compared.
        while (mine.length > 0 && mine != theirs) {
            visited++;
            if (mine.depth != theirs.depth || !mine.step.sameAs(theirs.step)) {
                if (tracker != null) {
                    // visited counts the nodes compared so far, including the one that failed.
                    tracker.reportCount(visited);
                }
                return false;
            }
            mine = mine.parent;
            theirs = theirs.parent;
        }
        if (tracker != null) {
            tracker.reportCount(visited);
        }
        return true;
    }

    /**
     * Folds depth and step fingerprint from this node back to the root, starting from length;
     * unlike hashCode, it ignores the root state and uses sameAs-style fingerprints rather than
     * object hashes.
     */
    int chainHash() {
        ChangeTracker tracker = stats;
        int result = length;
        int visited = 0;
        for (TransformChain node = this; node.length > 0; node = node.parent) {
            visited++;
            // Example: one node of length 1, depth 1 and fingerprint f gives ((1*A + 1)*B + f),
            // with A and B the state and step hash factors.
            result = (result * stateHashFactor() + node.depth) * stepHashFactor() + node.step.fingerprint();
        }
        if (tracker != null) {
            tracker.reportCount(visited);
        }
        return result;
    }

    /**
     * Same fold as chainHash(), but counts go to the given tracker, which may be null to skip
     * reporting.
     */
    private int chainHash(ChangeTracker tracker) {
        int result = length;
        int visited = 0;
        for (TransformChain node = this; node.length > 0; node = node.parent) {
            visited++;
            result = (result * stateHashFactor() + node.depth) * stepHashFactor() + node.step.fingerprint();
        }
        if (tracker != null) {
            tracker.reportCount(visited);
        }
        return result;
    }

    // Branch-node functional operations -------------------------------------

    TransformChain extend(EvalContext data) {
        // A root has a null step, so the instanceof test is false and the root always gets a new
        // child node.
        if (step instanceof TransformWrapper) {
            // When the current wrapper's delegate matches data, the repeat is folded into this
            // position: a sibling with the same parent, depth+1 and length+1 replaces this node,
            // with its step rewrapping data.
            if (((TransformWrapper) step).delegate().matches(data)) {
                // An existing cache is carried over; otherwise a new PathCache is attached once
                // the new depth reaches zAxis(), and below that the node stays uncached.
                PathCache c = (cache != null) ? cache
                    : (depth + 1 >= zAxis()) ? new PathCache(stats) : null;
                return new TransformChain(state, new TransformWrapper(data),
                    depth + 1, parent, length + 1, c, stats);
            }
        }
        // Otherwise a new node with depth 1 is appended under this one.
        return new TransformChain(state, new TransformWrapper(data),
            1, this, length + 1, null, stats);
    }

    TransformChain extendWith(EvalContext data, BoundingBox2 bounds) {
        // Inverted bounds skip every corner test and fall back to a plain extend.
        if (bounds.isInverted()) {
            return extend(data);
        }

        Transform2[] corners = new Transform2[cornerCount()];
        Transform2[] evaluations = new Transform2[evaluationCount()];
        // Each corner i is chosen by selectSide's bit masks; the chain is evaluated there, then
        // data is applied to that result. Every slot of evaluations must be filled here, since the
        // equality loop below reads each one.
        for (int i = 0; i < cornerLimit(); i++) {
            corners[i] = evaluate(selectSide(bounds, i));
            evaluations[i] = data.apply(corners[i]);
        }

        Mapper mapper = makeEvaluator(selectSide(bounds, 0));
        // Keyframes are taken from a mapper started at corner 0, the all-minimum corner.
        Keyframe[] initialKeyframes = mapper.keyframes(bounds);

        boolean allEvalsEqual = true;
        for (int i = 1; i < evaluations.length; i++) {
            if (!sameBox(evaluations[0], evaluations[i])) {
                allEvalsEqual = false;
                break;
            }
        }

        // If data sends every corner to the same bitwise point and projects every keyframe to
        // single values, the whole chain collapses to that one point.
        if (allEvalsEqual && checkCells(data, mapper.position(), initialKeyframes)) {
            // A terminal node already at that exact point is returned as is, so no new node is
            // allocated.
            if (length == 1 && step instanceof IdentityTransform
                    && sameBox(((IdentityTransform) step).origin(), evaluations[0])) {
                return this;
            }
            return extendWithPoint(evaluations[0]);
        }

        // If some node is a wrapper or identity step, and data leaves every corner unchanged with
        // acceptable keyframe ranges, data adds nothing and this chain is kept.
        if (hasBranchStep() && checkAll(data, corners, evaluations, initialKeyframes)) {
            return this;
        }

        return extend(data);
    }

    /**
     * Always appends a node; unlike extend, it never merges with a matching step.
     */
    TransformChain extendBy(Adjustment node) {
        return new TransformChain(state, new DelegatingTransform(node),
            1, this, length + 1, null, stats);
    }

    /**
     * Drops every step but keeps state and stats; the result has length 1 and an identity step, so
     * isTerminal() is true for it.
     */
    TransformChain extendWithPoint(Transform2 position) {
        return new TransformChain(state, new IdentityTransform(position),
            1, detach(), 1, null, stats);
    }

    // Evaluation -------------------------------------------------------------

    Transform2 evaluate(Vec3 input) {
        // How a lookup miss is filled is left to PathCache; this node and the input, wrapped as
        // WrapperNode, are passed as the key.
        if (cache == null) {
            return evaluateUncached(input);
        }
        Transform2 result = (Transform2) cache.lookup(new WrapperNode(input),
            this, null);
        return result;
    }

    Transform2 evaluateUncached(Vec3 input) {
        TransformChain[] path;
        if (length == 0) {
            path = new TransformChain[0];
        } else {
            // The walk starts at parent, so this node is always in the path even if it has a
            // cache; it stops at the first ancestor that has a cache or at a root.
            int count = 1;
            for (TransformChain current = parent; current.length > 0 && current.cache == null; current = current.parent) {
                count++;
            }
            // The reported count is yBit() times the path length minus one.
            stats.reportCount(yBit() * count - 1);
            path = new TransformChain[count];
            TransformChain current = this;
            // Filled from the end, so path runs root-to-leaf and path[count-1] is this node.
            for (int i = count - 1; i >= 0; i--) {
                path[i] = current;
                current = current.parent;
            }
        }

        TransformChain baseNode = findFirstCached(path);

        Transform2 current;
        // A cached ancestor supplies the starting value through its own evaluate, which may in
        // turn use its cache.
        if (baseNode != null) {
            current = baseNode.evaluate(input);
        } else {
            // No cached ancestor: start from the root state and the given input.
            current = new Transform2(
                state.left(), state.top(), state.right(),
                input.x(), input.y(), input.z(),
                state.bottom()
            );
        }

        // Each node applies its step depth times in root-to-leaf order; for a root the path is
        // empty, so the result is just the initial value built from state and input.
        for (TransformChain node : path) {
            node.stats.reportCount(node.depth);
            current = node.step.applyTimes(current, node.depth);
        }

        return current;
    }

    private static TransformChain findFirstCached(TransformChain[] path) {
        // path[0] is the first node without a cache (ancestor's child).
        if (path.length == 0) {
            return null;
        }
        // path[0] has length greater than 0, so for nodes built here its parent is non-null; that
        // parent is either a root or a node that has a cache.
        TransformChain firstUncached = path[0];
        TransformChain parent = firstUncached.parent;
        return (parent.cache != null) ? parent : null;
    }

    Mapper makeEvaluator(Vec3 input) {
        return new Mapper(this, input);
    }

    // Properties -------------------------------------------------------------

    boolean isTerminal() {
        // Only extendWithPoint creates IdentityTransform steps, so this is true exactly for
        // single-point nodes it built.
        return length == 1 && step instanceof IdentityTransform;
    }

    /**
     * True when no point can come out of this node: the root state's position (left, top, right)
     * or scale (bottom) is not finite.
     */
    boolean isExhausted() {
        // Double.isFinite is false for NaN and for both infinities, so any of these in the four
        // state values counts as exhausted.
        return !(Double.isFinite(state.left()) && Double.isFinite(state.top()) && Double.isFinite(state.right())
                && Double.isFinite(state.bottom()));
    }

    /**
     * Walks toward the root until the first wrapper or identity step; DelegatingTransform nodes do
     * not count, and the number of nodes walked is reported on both exits.
     */
    boolean hasBranchStep() {
        TransformChain node = this;
        int traversed = 0;
        while (node.length > 0) {
            traversed++;
            if (node.step instanceof TransformWrapper
                    || node.step instanceof IdentityTransform) {
                stats.reportCount(traversed);
                return true;
            }
            node = node.parent;
        }
        stats.reportCount(traversed);
        return false;
    }

    double[] extractSpan(BoundingBox2 bounds) {
        Mapper mapper = makeEvaluator(selectSide(bounds, 0));
        Keyframe[] keyframes = mapper.keyframes(bounds);

        // Comparing raw bits makes 0.0 and -0.0 count as different, so a range from -0.0 to 0.0
        // yields null; a range like [2.0, 2.0] passes.
        for (Keyframe keyframe : keyframes) {
            if (Double.doubleToRawLongBits(keyframe.position().min())
                    != Double.doubleToRawLongBits(keyframe.position().max())) {
                return null;
            }
        }
        if (Double.doubleToRawLongBits(keyframes[1].scale().min())
                != Double.doubleToRawLongBits(keyframes[1].scale().max())) {
            return null;
        }

        // Slots 0, 1, zSlot() and scaleSlot() are filled, and any other slot in the spanLength()
        // array stays 0.0.
        double[] result = new double[spanLength()];
        result[0] = keyframes[0].position().min();
        result[1] = keyframes[1].position().min();
        result[zSlot()] = keyframes[zAxis()].position().min();
        result[scaleSlot()] = keyframes[1].scale().min();
        return result;
    }

    Transform2 extractPoint(BoundingBox2 bounds) {
        // Inverted bounds give null straight away.
        if (bounds.isInverted()) {
            return null;
        }
        Mapper mapper = makeEvaluator(selectSide(bounds, 0));
        Keyframe[] keyframes = mapper.keyframes(bounds);

        // Like extractSpan, but end ranges must also be single values before a Transform2 can be
        // built.
        for (Keyframe keyframe : keyframes) {
            if (Double.doubleToRawLongBits(keyframe.position().min())
                    != Double.doubleToRawLongBits(keyframe.position().max())) {
                return null;
            }
            if (Double.doubleToRawLongBits(keyframe.rotation().min())
                    != Double.doubleToRawLongBits(keyframe.rotation().max())) {
                return null;
            }
        }
        if (Double.doubleToRawLongBits(keyframes[1].scale().min())
                != Double.doubleToRawLongBits(keyframes[1].scale().max())) {
            return null;
        }

        // Arguments are positions from keyframes 0, 1 and yBit(), rotations from keyframes 0, 1
        // and zSlot(), then keyframe 1's scale.
        return new Transform2(
            keyframes[0].position().min(),
            keyframes[1].position().min(),
            keyframes[yBit()].position().min(),
            keyframes[0].rotation().min(),
            keyframes[1].rotation().min(),
            keyframes[zSlot()].rotation().min(),
            keyframes[1].scale().min()
        );
    }

    /**
     * Three-valued: TRUE as soon as one point's cell test is TRUE, null if none is TRUE but some
     * are undecided, and FALSE only if every point is FALSE. An empty collection gives FALSE, and
     * inverted bounds give null.
     */
    Boolean testAgainst(BoundingBox2 bounds, Collection gridPoints) {
        if (bounds.isInverted()) return null;

        Mapper mapper = makeEvaluator(selectSide(bounds, 0));
        Keyframe[] keyframes = mapper.keyframes(bounds);

        Boolean result = Boolean.FALSE;
        // Unchecked cast: every element must be a Transform2, or a ClassCastException is thrown
        // here.
        for (Transform2 point : (Collection<Transform2>) gridPoints) {
            Boolean cellResult = testCell(keyframes, point);
            if (Boolean.TRUE.equals(cellResult)) {
                return Boolean.TRUE;
            }
            if (cellResult == null) {
                result = null;
            }
        }
        return result;
    }

    /**
     * Combines per-axis tests for position and rotation over axes 0 to zAxis(), then keyframe 1's
     * scale, with a three-valued AND.
     */
    private static Boolean testCell(Keyframe[] keyframes, Transform2 point) {
        Boolean result = Boolean.TRUE;
        for (int axis = 0; axis <= zAxis(); axis++) {
            Interval3 comparisonBox = keyframes[axis].position();
            double comparisonValue = point.position(axis);
            // A value outside [min, max] gives FALSE; inside a single-value range it gives TRUE
            // only on identical bits; inside a wider range it gives null. Example: value 2 in [1,
            // 3] gives null, 2.0 in [2.0, 2.0] gives TRUE, 4 in [1, 3] gives FALSE. A NaN value
            // fails both comparisons, so it is never counted as outside.
            Boolean relative = (comparisonValue < comparisonBox.min()
                    || comparisonBox.max() < comparisonValue)
                ? Boolean.FALSE
                : (Double.doubleToRawLongBits(comparisonBox.min())
                        == Double.doubleToRawLongBits(comparisonBox.max()))
                    ? sameBits(comparisonBox.min(), comparisonValue) : null;
            // FALSE wins over null, and null wins over TRUE, so any FALSE on any axis makes the
            // whole cell FALSE.
            result = (Boolean.FALSE.equals(result) || Boolean.FALSE.equals(relative))
                ? Boolean.FALSE
                : (result == null || relative == null) ? null : Boolean.TRUE;

            comparisonBox = keyframes[axis].rotation();
            comparisonValue = point.rotation(axis);
            relative = (comparisonValue < comparisonBox.min()
                    || comparisonBox.max() < comparisonValue)
                ? Boolean.FALSE
                : (Double.doubleToRawLongBits(comparisonBox.min())
                        == Double.doubleToRawLongBits(comparisonBox.max()))
                    ? sameBits(comparisonBox.min(), comparisonValue) : null;
            result = (Boolean.FALSE.equals(result) || Boolean.FALSE.equals(relative))
                ? Boolean.FALSE
                : (result == null || relative == null) ? null : Boolean.TRUE;
        }

        Interval3 derivativeBox = keyframes[1].scale();
        double evalValue = point.scale();
        Boolean derivativeEval = (evalValue < derivativeBox.min()
                || derivativeBox.max() < evalValue)
            ? Boolean.FALSE
            : (Double.doubleToRawLongBits(derivativeBox.min())
                    == Double.doubleToRawLongBits(derivativeBox.max()))
                ? sameBits(derivativeBox.min(), evalValue) : null;

        return (Boolean.FALSE.equals(result) || Boolean.FALSE.equals(derivativeEval))
            ? Boolean.FALSE
            : (result == null || derivativeEval == null) ? null : Boolean.TRUE;
    }

    /**
     * Tests only the keyframe's own axis, taken from its index, and demands a definite TRUE: every
     * checked value must sit in a single-value range with identical bits. A range wider than a
     * point gives null, which fails here, unlike in testCell.
     */
    static boolean fitsCell(Keyframe keyframe, Transform2 point) {
        int axis = keyframe.index();

        Boolean comparisonResult = Boolean.TRUE;
        Interval3 comparisonBox = keyframe.position();
        double comparisonValue = point.position(axis);
        Boolean relative = (comparisonValue < comparisonBox.min()
                || comparisonBox.max() < comparisonValue)
            ? Boolean.FALSE
            : (Double.doubleToRawLongBits(comparisonBox.min())
                    == Double.doubleToRawLongBits(comparisonBox.max()))
                ? sameBits(comparisonBox.min(), comparisonValue) : null;

        if (!comparisonResult.equals(relative)) return false;

        comparisonResult = Boolean.TRUE;
        comparisonBox = keyframe.rotation();
        comparisonValue = point.rotation(axis);
        relative = (comparisonValue < comparisonBox.min()
                || comparisonBox.max() < comparisonValue)
            ? Boolean.FALSE
            : (Double.doubleToRawLongBits(comparisonBox.min())
                    == Double.doubleToRawLongBits(comparisonBox.max()))
                ? sameBits(comparisonBox.min(), comparisonValue) : null;

        if (!comparisonResult.equals(relative)) return false;

        // Scale is checked only on axis 1, matching where the other methods read scale.
        if (axis == 1) {
            comparisonResult = Boolean.TRUE;
            comparisonBox = keyframe.scale();
            comparisonValue = point.scale();
            relative = (comparisonValue < comparisonBox.min()
                    || comparisonBox.max() < comparisonValue)
                ? Boolean.FALSE
                : (Double.doubleToRawLongBits(comparisonBox.min())
                        == Double.doubleToRawLongBits(comparisonBox.max()))
                    ? sameBits(comparisonBox.min(), comparisonValue) : null;

            if (!comparisonResult.equals(relative)) return false;
        }

        return true;
    }

    /**
     * Bit 1 of i picks the X side, the yBit() mask the Y side and the zBit() mask the Z side; a
     * clear bit takes the minimum, so i = 0 always gives (minX, minY, minZ).
     */
    private static Vec3 selectSide(BoundingBox2 bounds, int i) {
        return new Vec3(
            (i & 1) == 0 ? bounds.minX() : bounds.maxX(),
            (i & yBit()) == 0 ? bounds.minY() : bounds.maxY(),
            (i & zBit()) == 0 ? bounds.minZ() : bounds.maxZ()
        );
    }

    /**
     * Projects each keyframe on axes 0 to zAxis() through data at input, and succeeds only if
     * every projected position and rotation range, plus scale on axis 1, is a single value
     * bitwise.
     */
    private static boolean checkCells(EvalContext data, Transform2 input, Keyframe[] keyframes) {
        for (int axis = 0; axis <= zAxis(); axis++) {
            Keyframe keyframe = data.project(axis, keyframes[axis], input);
            Interval3 comparisonBox = keyframe.position();
            if (Double.doubleToRawLongBits(comparisonBox.min())
                != Double.doubleToRawLongBits(comparisonBox.max())) {
                return false;
            }
            comparisonBox = keyframe.rotation();
            if (Double.doubleToRawLongBits(comparisonBox.min())
                != Double.doubleToRawLongBits(comparisonBox.max())) {
                return false;
            }
            if (axis == 1) {
                comparisonBox = keyframe.scale();
                if (Double.doubleToRawLongBits(comparisonBox.min())
                    != Double.doubleToRawLongBits(comparisonBox.max())) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * First every output must equal its input bitwise; then, on axes 0 to pairSize() inclusive,
     * rotations, and scale on axis 1, must be single values.
     */
    private static boolean checkAll(EvalContext data, Transform2[] inputs, Transform2[] outputs, Keyframe[] keyframes) {
        for (int i = 0; i < inputs.length; i++) {
            if (!sameBox(inputs[i], outputs[i])) {
                return false;
            }
        }
        for (int axis = 0; axis <= pairSize(); axis++) {
            Interval3 comparisonBox = keyframes[axis].rotation();
            if (Double.doubleToRawLongBits(comparisonBox.min())
                != Double.doubleToRawLongBits(comparisonBox.max())) {
                return false;
            }
            if (axis == 1) {
                comparisonBox = keyframes[axis].scale();
                if (Double.doubleToRawLongBits(comparisonBox.min())
                    != Double.doubleToRawLongBits(comparisonBox.max())) {
                    return false;
                }
            }
            // A position range wider than a point is tolerated only where data.allowsRange allows
            // that axis.
            comparisonBox = keyframes[axis].position();
            if (Double.doubleToRawLongBits(comparisonBox.min())
                != Double.doubleToRawLongBits(comparisonBox.max())
                && !data.allowsRange(axis)) {
                return false;
            }
        }
        return true;
    }

    /**
     * All seven components are compared by raw bits, so 0.0 and -0.0 differ, while a NaN equals a
     * NaN with the same bits.
     */
    static boolean sameBox(Transform2 a, Transform2 b) {
        return sameBits(a.rotationX(), b.rotationX())
            && sameBits(a.rotationY(), b.rotationY())
            && sameBits(a.rotationZ(), b.rotationZ())
            && sameBits(a.positionX(), b.positionX())
            && sameBits(a.positionY(), b.positionY())
            && sameBits(a.positionZ(), b.positionZ())
            && sameBits(a.scale(), b.scale());
    }

    /**
     * Unlike ==, NaN matches itself when the bits are identical, and 0.0 does not match -0.0.
     */
    static boolean sameBits(double a, double b) {
        return Double.doubleToRawLongBits(a) == Double.doubleToRawLongBits(b);
    }

    double[][] extractCorners(BoundingBox2 bounds) {
        Mapper mapper = makeEvaluator(selectSide(bounds, 0));
        Keyframe[] keyframes = mapper.keyframes(bounds);

        // Rows at or beyond rangeLimit() are left null; each filled row holds the position min at
        // index 0 and max at index 1.
        double[][] ranges = new double[rangeCount()][];
        for (int axis = 0; axis < rangeLimit(); axis++) {
            double[] pair = new double[pairSize()];
            pair[0] = keyframes[axis].position().min();
            pair[1] = keyframes[axis].position().max();
            ranges[axis] = pair;
        }
        return ranges;
    }

    double[][] extractFiniteCorners(BoundingBox2 bounds) {
        double[][] ranges = extractCorners(bounds);
        // A pair with either end non-finite has both ends replaced by the fallbacks, even when the
        // other end was finite. The arrays are the fresh ones extractCorners just built, so
        // changing them in place affects no other caller.
        for (double[] pair : ranges) {
            if (!Double.isFinite(pair[0]) || !Double.isFinite(pair[1])) {
                pair[0] = fallbackLower();
                pair[1] = fallbackUpper();
            }
        }
        return ranges;
    }

    // Internal ---------------------------------------------------------------

    final TransformChain[] toPathArray() {
        if (length == 0) {
            return new TransformChain[0];
        }

        // Collects the same path as evaluateUncached: this node plus its ancestors up to the first
        // one with a cache, in root-to-leaf order.
        int count = 1;
        TransformChain current = parent;
        while (current.length > 0) {
            if (current.cache != null) break;
            count++;
            current = current.parent;
        }

        // The count reported here is scaled by zSlot() rather than the yBit() that
        // evaluateUncached uses.
        stats.reportCount(zSlot() * count - 1);

        TransformChain[] path = new TransformChain[count];
        current = this;
        for (int i = count - 1; i >= 0; i--) {
            path[i] = current;
            current = current.parent;
        }
        return path;
    }

    final Transform2[] collectPoints(Transform2 init) {
        // With depth 1, a step that leaves init unchanged yields just [init]; otherwise slots 0
        // and 1 of the yBit()-sized array hold init and the result.
        if (depth == 1) {
            stats.reportCount(1);
            Transform2 terminal = step.apply(init);
            if (sameBox(terminal, init)) {
                return new Transform2[]{init};
            }
            Transform2[] pair = new Transform2[yBit()];
            pair[0] = init;
            pair[1] = terminal;
            return pair;
        }
        Transform2[] buffer = new Transform2[depth + 1];
        buffer[0] = init;
        int produced = 1;
        // Each application starts from the previous result and stops early at a bitwise fixed
        // point. Example: depth 3, with the third application returning p2 again, gives [p0, p1,
        // p2] with produced 3, and the four-slot buffer is trimmed to three.
        for (int i = 1; i <= depth; i++) {
            Transform2 candidate = step.apply(init);
            if (sameBox(candidate, init)) break;
            buffer[produced++] = candidate;
            init = candidate;
        }
        stats.reportCount(Math.min(produced, depth));
        return (produced == buffer.length)
            ? buffer : Arrays.copyOf(buffer, produced);
    }

    /**
     * Updates lower and upper in place through step.transformPoint up to depth times, using
     * samples[i-1] while samples remain and then the last sample. samples must not be empty, and
     * depth 0 leaves the arrays untouched and reports nothing.
     */
    void refine(int axis, Transform2[] samples, double[] lower, double[] upper) {
        int sampleCount = samples.length;
        Transform2 lastSample = samples[sampleCount - 1];
        for (int i = 1; i <= depth; i++) {
            double prevLower = lower[0];
            double prevUpper = lower[1];
            boolean useLast = i >= sampleCount;
            step.transformPoint(axis, useLast ? lastSample : samples[i - 1], lower, upper);
            if (i == depth) {
                stats.reportCount(i);
                return;
            }
            // Once past the samples, the loop ends early when both entries of lower come back with
            // unchanged bits, since further calls on the same last sample would repeat.
            if (useLast && sameBits(prevLower, lower[0]) && sameBits(prevUpper, lower[1])) {
                stats.reportCount(i);
                return;
            }
        }
    }

    Keyframe propagate(int axis, Keyframe seed, Transform2[] samples) {
        int sampleCount = samples.length;
        Transform2 terminal = samples[sampleCount - 1];
        // For every axis except 1, scale is pinned to the single value of the last sample's scale,
        // both before the loop and on return; axis 1 keeps the seed's scale.
        Interval3 target = (axis == 1) ? null : Interval3.point(terminal.scale());
        Keyframe keyframe = (target != null) ? seed.withScale(target) : seed;
        for (int i = 1; i <= depth; i++) {
            boolean isTerminal = (i == depth);
            boolean useTerminal = i >= sampleCount;
            Transform2 currentPoint = useTerminal ? terminal : samples[i - 1];
            Keyframe next = step.project(axis, keyframe, currentPoint);
            // Keep projecting on the final iteration, while samples remain, or while the keyframe
            // still changes; an unchanged projection on the last sample is a fixed point, so the
            // loop returns early.
            if (isTerminal || !useTerminal || !next.equals(keyframe)) {
                keyframe = next;
                continue;
            }
            stats.reportCount(i);
            return (target != null && !next.scale().equals(target)) ? next.withScale(target) : next;
        }
        stats.reportCount(depth);
        return (target != null && !keyframe.scale().equals(target))
            ? keyframe.withScale(target) : keyframe;
    }

    // Constants resolved on first use through ConstantBootstrap.

    private static int zSlot() {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0,
                        Linkage.constant(bootstrap(), MethodHandles.lookup(), "b", int.class, -5079854302351713374L,
                        -1184857053), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Cell 1 holds the handle to ConstantBootstrap.a. A reflective failure is turned into a
     * LinkageError and stored, so it is not retried; because the constant methods catch
     * LinkageError, that same error also ends up stored in their own cells.
     */
    private static MethodHandle bootstrap() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(ConstantBootstrap.class, "a", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // The handle type (Lookup, String, Class, long, int) returns Object, matching the five
        // arguments each constant method passes.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Cell 2; multiplier for the state term in the constructor hash and in both chainHash folds.
     */
    private static int stateHashFactor() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2,
                        Linkage.constant(bootstrap(), MethodHandles.lookup(), "a", int.class, 3732409971579511545L,
                        690089222), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Cell 3; multiplier for the step term in the constructor hash and in both chainHash folds.
     */
    private static int stepHashFactor() {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3,
                        Linkage.constant(bootstrap(), MethodHandles.lookup(), "b", int.class, -2382524752626059929L,
                        -1666531787), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Cell 4; used only as the depth multiplier in the constructor hash.
     */
    private static int depthHashFactor() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4,
                        Linkage.constant(bootstrap(), MethodHandles.lookup(), "c", int.class, -2523845122274285076L,
                        1193448301), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Cell 5; used only as the parent-hash multiplier in the constructor hash.
     */
    private static int parentHashFactor() {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5,
                        Linkage.constant(bootstrap(), MethodHandles.lookup(), "d", int.class, 5357814137609193393L,
                        338825780), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Cell 10; the depth at which extend attaches a PathCache, and the last axis index that
     * testCell and checkCells visit.
     */
    private static int zAxis() {
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.keep(10,
                        Linkage.constant(bootstrap(), MethodHandles.lookup(), "c", int.class, 1298625341603890024L,
                        -807768034), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(10, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Cell 11; size of the corners array in extendWith.
     */
    private static int cornerCount() {
        Linkage linked = Linkage.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage.keep(11,
                        Linkage.constant(bootstrap(), MethodHandles.lookup(), "a", int.class, 5994587692412902557L,
                        -488165412), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(11, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Cell 12; size of the evaluations array in extendWith.
     */
    private static int evaluationCount() {
        Linkage linked = Linkage.cells.get(12);
        if (linked == null) {
            try {
                linked = Linkage.keep(12,
                        Linkage.constant(bootstrap(), MethodHandles.lookup(), "b", int.class, -7556554182782071256L,
                        705525786), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(12, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Cell 13; how many corners extendWith evaluates.
     */
    private static int cornerLimit() {
        Linkage linked = Linkage.cells.get(13);
        if (linked == null) {
            try {
                linked = Linkage.keep(13,
                        Linkage.constant(bootstrap(), MethodHandles.lookup(), "d", int.class, -4463144263494268281L,
                        -977097233), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(13, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Cell 14; Y mask in selectSide, multiplier in evaluateUncached's report, size of
     * collectPoints' two-value array, and a keyframe index in extractPoint.
     */
    private static int yBit() {
        Linkage linked = Linkage.cells.get(14);
        if (linked == null) {
            try {
                linked = Linkage.keep(14,
                        Linkage.constant(bootstrap(), MethodHandles.lookup(), "a", int.class, -2981702104842058961L,
                        -1850643251), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(14, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Cell 15; length of the array returned by extractSpan.
     */
    private static int spanLength() {
        Linkage linked = Linkage.cells.get(15);
        if (linked == null) {
            try {
                linked = Linkage.keep(15,
                        Linkage.constant(bootstrap(), MethodHandles.lookup(), "a", int.class, 2768618691672669026L,
                        1341128757), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(15, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Cell 16; the slot in extractSpan's result that holds the scale.
     */
    private static int scaleSlot() {
        Linkage linked = Linkage.cells.get(16);
        if (linked == null) {
            try {
                linked = Linkage.keep(16,
                        Linkage.constant(bootstrap(), MethodHandles.lookup(), "d", int.class, -3509201593383650319L,
                        1989922695), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(16, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Cell 17; Z mask in selectSide.
     */
    private static int zBit() {
        Linkage linked = Linkage.cells.get(17);
        if (linked == null) {
            try {
                linked = Linkage.keep(17,
                        Linkage.constant(bootstrap(), MethodHandles.lookup(), "b", int.class, -1420714492639871092L,
                        -1898882315), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(17, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Cell 18; size of each range pair in extractCorners and the inclusive upper axis bound in
     * checkAll.
     */
    private static int pairSize() {
        Linkage linked = Linkage.cells.get(18);
        if (linked == null) {
            try {
                linked = Linkage.keep(18,
                        Linkage.constant(bootstrap(), MethodHandles.lookup(), "d", int.class, 7600942905214461998L,
                        1832191736), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(18, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Cell 19; number of rows in extractCorners' result.
     */
    private static int rangeCount() {
        Linkage linked = Linkage.cells.get(19);
        if (linked == null) {
            try {
                linked = Linkage.keep(19,
                        Linkage.constant(bootstrap(), MethodHandles.lookup(), "c", int.class, -4089115330337148487L,
                        2009236890), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(19, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Cell 20; how many rows extractCorners fills.
     */
    private static int rangeLimit() {
        Linkage linked = Linkage.cells.get(20);
        if (linked == null) {
            try {
                linked = Linkage.keep(20,
                        Linkage.constant(bootstrap(), MethodHandles.lookup(), "a", int.class, -2109363598451905097L,
                        -1419662027), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(20, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Cell 21; replacement lower end for non-finite pairs in extractFiniteCorners.
     */
    private static double fallbackLower() {
        Linkage linked = Linkage.cells.get(21);
        if (linked == null) {
            try {
                linked = Linkage.keep(21,
                        Linkage.constant(bootstrap(), MethodHandles.lookup(), "b", double.class, -2145127082030828833L,
                        -600571358), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(21, null, error);
            }
        }
        return (double) linked.get();
    }

    /**
     * Cell 22; replacement upper end for non-finite pairs in extractFiniteCorners.
     */
    private static double fallbackUpper() {
        Linkage linked = Linkage.cells.get(22);
        if (linked == null) {
            try {
                linked = Linkage.keep(22,
                        Linkage.constant(bootstrap(), MethodHandles.lookup(), "c", double.class, -310534558603568298L,
                        324296844), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(22, null, error);
            }
        }
        return (double) linked.get();
    }

    private static final class Linkage {
        /**
         * Indices 0 to 22 are the cells read by the constant methods above; an empty slot means
         * the constant has not been resolved yet.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(23);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet lets only the first writer store its entry, so racing threads all read
            // back the same value or the same error.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Requires the bootstrap to return a CallSite whose target type equals arguments[2].
         * Errors pass through unchanged, and any other throwable is wrapped in
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // The bootstrap must take at least two parameters, with a Lookup first, before it
                // is invoked.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // The result goes through an identity handle for the class in arguments[2], so a
                // value that cannot convert to that type fails here and is rethrown wrapped, since
                // it is not an Error; the value comes back boxed, and callers cast it to int or
                // double.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A LinkageError already given as the cause is returned as is; otherwise the exception
            // type picks IllegalAccessError, NoSuchMethodError or NoSuchFieldError, and
            // IncompatibleClassChangeError is used when none of them applies.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                error = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(thrown.getMessage());
            }
            // The new error's cause is the original cause, or the reflective exception itself when
            // that cause is null.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * The unchecked cast to T lets any throwable, checked ones included, be thrown without
         * being declared; the RuntimeException return type lets callers write throw pass(t) so
         * that branch ends for the compiler.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

}

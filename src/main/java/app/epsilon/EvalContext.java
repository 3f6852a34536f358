package app.epsilon;

import com.github.retrooper.packetevents.protocol.entity.pose.EntityPose;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The record of one simulated movement, kept beside the entity while it moves. Its inputs are the
 * entity's position (weights) and the offsets of the entity's box from it; the movement code adds
 * the commands that the solvers read back, substitutions for looked-up values, and a trace of the
 * steps it took. A null context on an entity means the move is run without recording.
 */
final class EvalContext {
    /** One step of the trace: what was recorded, and its values in order. */
    record Entry(String event, List<Object> values) {
    }

    private final Transform2 weights;
    private final double[] lowOffsets;
    private final double[] highOffsets;
    private final Bundle snapshot;
    private final double margin;
    private final List<Command> commands = new ArrayList<>();
    private final Map<Guard, Vector> substitutions = new HashMap<>();
    private final List<Entry> trace = new ArrayList<>();
    /** How many scopes are open on this context. */
    private int depth;
    /** How many world reads the move made while recorded. */
    private int worldReads;

    /**
     * lowOffsets and highOffsets give, per axis, the entity box's sides relative to its position;
     * margin is the reach slack added to cell tests.
     */
    EvalContext(Transform2 weights, double[] lowOffsets, double[] highOffsets, Bundle snapshot, double margin) {
        this.weights = weights;
        this.lowOffsets = lowOffsets.clone();
        this.highOffsets = highOffsets.clone();
        this.snapshot = snapshot;
        this.margin = margin;
    }

    /** Counts a world read made for the entity when its move is being recorded. */
    static void requireEntity(NodeState entity) {
        if (entity != null && entity.evalContext != null) {
            entity.evalContext.worldReads++;
        }
    }

    /** Opens a scope on the entity's context; a scope on an entity without one does nothing. */
    static Scope enter(NodeState entity) {
        EvalContext context = entity.evalContext;
        if (context == null) {
            return Scope.EMPTY;
        }
        context.depth++;
        return new Scope(context);
    }

    static Scope open(NodeState entity) {
        return enter(entity);
    }

    static Scope scope(NodeState entity) {
        return enter(entity);
    }

    /** Closes the innermost open scope. */
    void close() {
        if (depth > 0) {
            depth--;
        }
    }

    int depth() {
        return depth;
    }

    int worldReads() {
        return worldReads;
    }

    /**
     * The vertical speed after a bounce: an impact faster than limit rebounds by factor, slowed by
     * speed, and this tick's step is added; a slower impact keeps only the step.
     */
    static double bounceVelocity(double startY, double step, double factor, double limit, float speed) {
        double impact = -startY;
        if (impact <= limit) {
            return step;
        }
        return impact * factor * speed + step;
    }

    // The expression side: inputs, box bounds, commands and substitutions.

    Transform2 weights() {
        return weights;
    }

    Bundle snapshot() {
        return snapshot;
    }

    double margin() {
        return margin;
    }

    /** The entity box's lower or upper side on axis, as an expression of the position. */
    Vector point(int axis, boolean upper) {
        return Vector.of(axis, upper ? highOffsets[axis] : lowOffsets[axis]);
    }

    Vector pointAt(int axis, boolean upper) {
        return point(axis, upper);
    }

    /** The side on axis of an entity box placed at position. */
    Vector pointFrom(Vector position, int axis, boolean upper) {
        return Vector.add(position, Vector.of(upper ? highOffsets[axis] : lowOffsets[axis]));
    }

    /** The entity box as expressions. */
    ExpressionBox getPose() {
        Vector[] low = new Vector[lowOffsets.length];
        Vector[] high = new Vector[highOffsets.length];
        for (int axis = 0; axis < low.length; axis++) {
            low[axis] = point(axis, false);
            high[axis] = point(axis, true);
        }
        return new ExpressionBox(low, high);
    }

    List<Command> commands() {
        return commands;
    }

    List<Command> getCommands() {
        return commands;
    }

    void addCommand(Command command) {
        commands.add(command);
    }

    /** Replaces every later lookup of source by the expression value. */
    void substitute(Guard source, Vector value) {
        substitutions.put(source, value);
    }

    /** The substitution for source, or null when there is none. */
    Vector resolve(Guard source) {
        return substitutions.get(source);
    }

    /**
     * How many operations deep an expression is, with lookups read through their substitutions;
     * a leaf is 0. Rounding error grows with this depth.
     */
    int indexOf(Vector expression) {
        return switch (expression) {
            case BinaryNode sum -> 1 + Math.max(indexOf(sum.left()), indexOf(sum.right()));
            case Difference difference -> 1 + Math.max(indexOf(difference.minuend()), indexOf(difference.subtrahend()));
            case DividedFunction divided -> 1 + indexOf(divided.inner());
            case BoundOperator bound -> 1 + indexOf(bound.source());
            case FloatPrecision rounded -> 1 + indexOf(rounded.inner());
            case SourceLookup lookup -> {
                Vector resolved = resolve(lookup.source());
                yield resolved != null ? indexOf(resolved) : 0;
            }
            default -> 0;
        };
    }

    /** The position on axis of the part of the entity a probe is made for: the top of its box for HEAD. */
    Vector term(CollisionFlag flag, int axis) {
        return flag == CollisionFlag.HEAD && axis == 1 ? point(1, true) : Vector.of(axis, 0.0);
    }

    /** What a bound filter compares against: a lookup's source, or the expression itself. */
    Object locate(Vector expression) {
        return expression instanceof SourceLookup lookup ? lookup.source() : expression;
    }

    /** A looked-up value: its substitution when there is one, else the input in the source's slot. */
    double sample(Guard source, Transform2 transform) {
        Vector resolved = resolve(source);
        return resolved != null ? resolved.evaluate(this, transform) : transform.position(source.slot());
    }

    double valueAt(Transform2 transform, int index) {
        return transform.position(index);
    }

    // The trace side.

    List<Entry> trace() {
        return trace;
    }

    private void note(String event, Object... values) {
        // values may hold nulls, so List.of is not used
        trace.add(new Entry(event, Arrays.asList(values.clone())));
    }

    void recordBox(BoundingBox box, boolean remote, double heightOffset) {
        note("box", box, remote, heightOffset);
    }

    void recordAxes(double first, double second, boolean firstHigh, boolean secondHigh) {
        note("axes", first, second, firstHigh, secondHigh);
    }

    void recordNote(String text) {
        note("note", text);
    }

    void recordScale(double scale, boolean changed) {
        note("scale", scale, changed);
    }

    void recordFlag(CollisionFlag flag, BlockCollisionUtil probe) {
        note("flag", flag, probe);
    }

    /** A quad drawn between two points over the segments from and to. */
    void addQuad(Vector start, Vector end, int from, int to) {
        note("quad", start, end, from, to);
    }

    void addEdge(Vector from, Vector to, boolean inner) {
        note("edge", from, to, inner);
    }

    void setOnGround(boolean onGround) {
        note("onGround", onGround);
    }

    void recordProbe(CollisionFlag flag, ProbeContext context) {
        note("probe", flag, context);
    }

    /** A single block tested at the given coordinates, as expressions. */
    void recordBlockCheck(Vector x, Vector y, Vector z, ProbeContext context) {
        note("blockCheck", x, y, z, context);
    }

    void recordBoxCheck(Vec3 position, Vec3 velocity, float width, float height, BoundingBox box) {
        note("boxCheck", position, velocity, width, height, box);
    }

    /**
     * The target of a climb check as expressions: x and z of the position moved by the first two
     * motion slots.
     */
    Vector[] computeBoxes(double[] motion, boolean airborne) {
        Vector[] target = {Vector.of(0, motion[0]), Vector.of(2, motion[1])};
        note("computeBoxes", airborne, target[0], target[1]);
        return target;
    }

    void applyBoxes(Vector[] boxes, boolean blocked) {
        note("applyBoxes", Arrays.asList(boxes), blocked);
    }

    void record(Vector[] boxes, float halfWidth, float height) {
        note("boxes", Arrays.asList(boxes), halfWidth, height);
    }

    void setY(int y) {
        note("y", y);
    }

    void mark(int x, int y, int z, int level) {
        note("mark", x, y, z, level);
    }

    void check(float top, float reach, boolean tooHigh) {
        note("check", top, reach, tooHigh);
    }

    void log(float top, float reach, float climb) {
        note("climb", top, reach, climb);
    }

    // Steps of the movement code, recorded in the order they ran.

    void apply(boolean enabled, boolean visible) {
        note("apply", enabled, visible);
    }

    void applyMode(boolean colliding, boolean enabled) {
        note("applyMode", colliding, enabled);
    }

    void recordAdd(int axis, double amount) {
        note("recordAdd", axis, amount);
    }

    void recordAddVelocity(double x, double y, double z) {
        note("recordAddVelocity", x, y, z);
    }

    void recordAxisMove(int axis, int step, float amount, boolean moved) {
        note("recordAxisMove", axis, step, amount, moved);
    }

    void recordBlend(double factor, double speed) {
        note("recordBlend", factor, speed);
    }

    void recordBox(BoundingBox box) {
        note("recordBox", box);
    }

    void recordBoxMove(int axis, int step, float amount, boolean moved) {
        note("recordBoxMove", axis, step, amount, moved);
    }

    void recordCheck(CollisionFlag flag, BlockCollisionUtil probe) {
        note("recordCheck", flag, probe);
    }

    void recordCollision(BoundingBox box, boolean inside) {
        note("recordCollision", box, inside);
    }

    void recordFallDistance(double distance) {
        note("recordFallDistance", distance);
    }

    void recordReset(boolean onGround, double x, double y, double z) {
        note("recordReset", onGround, x, y, z);
    }

    void recordScale(int axis, double scale) {
        note("recordScale", axis, scale);
    }

    void recordSet(int axis, double value) {
        note("recordSet", axis, value);
    }

    void recordStage(String stage) {
        note("recordStage", stage);
    }

    void recordStep(boolean blocked, double friction, boolean collided) {
        note("recordStep", blocked, friction, collided);
    }

    void recordVelocityY(double velocityY) {
        note("recordVelocityY", velocityY);
    }

    void setActive(boolean active) {
        note("setActive", active);
    }

    void setHeading(double heading) {
        note("setHeading", heading);
    }

    void setScale(int axis, double scale) {
        note("setScale", axis, scale);
    }

    void setSlip(int axis, double slip) {
        note("setSlip", axis, slip);
    }

    void setTarget(int axis, double target) {
        note("setTarget", axis, target);
    }

    void setVerticalSpeed(double speed) {
        note("setVerticalSpeed", speed);
    }

    void traceAxisCollision(int axis, boolean collided) {
        note("traceAxisCollision", axis, collided);
    }

    void traceBoost(int axis, double boost) {
        note("traceBoost", axis, boost);
    }

    void traceBounce(double factor, double limit, float speed) {
        note("traceBounce", factor, limit, speed);
    }

    void traceBounceCheck(double startY, double limit, boolean strict) {
        note("traceBounceCheck", startY, limit, strict);
    }

    void traceBounceFallback(double rest, double threshold, double factor) {
        note("traceBounceFallback", rest, threshold, factor);
    }

    void traceClearance(float height, boolean blocked) {
        note("traceClearance", height, blocked);
    }

    void traceClip(double previousFall, double offsetLengthSq, boolean clipped) {
        note("traceClip", previousFall, offsetLengthSq, clipped);
    }

    void traceCollideInput(double x, double y, double z) {
        note("traceCollideInput", x, y, z);
    }

    void traceCollideResult(double x, double y, double z, double[] offsets, boolean blocked) {
        note("traceCollideResult", x, y, z, offsets.clone(), blocked);
    }

    void traceCollision(MoveListener listener, double x, double y, double z) {
        note("traceCollision", listener, x, y, z);
    }

    void traceEdgeResult(int countX, boolean doneX, int countZ, boolean doneZ) {
        note("traceEdgeResult", countX, doneX, countZ, doneZ);
    }

    void traceEdgeStart(double x, double z) {
        note("traceEdgeStart", x, z);
    }

    void traceEdgeStep(int axis, double move, int count) {
        note("traceEdgeStep", axis, move, count);
    }

    void traceFallCheck(float fallDistance, float minHeight) {
        note("traceFallCheck", fallDistance, minHeight);
    }

    void traceHorizontal(double x, double z) {
        note("traceHorizontal", x, z);
    }

    void traceInput(double x, double y, double z) {
        note("traceInput", x, y, z);
    }

    void traceJump(double velocityY, float strength) {
        note("traceJump", velocityY, strength);
    }

    void traceLookup(CollisionFlag flag, BlockCollisionUtil probe) {
        note("traceLookup", flag, probe);
    }

    void traceMinorCollision(double x, double z, double offsetX, double offsetZ, boolean minor) {
        note("traceMinorCollision", x, z, offsetX, offsetZ, minor);
    }

    void traceMoveStart(double x, double y, double z, double velocityX, double velocityY, double velocityZ, boolean first, boolean second) {
        note("traceMoveStart", x, y, z, velocityX, velocityY, velocityZ, first, second);
    }

    /** A pose change tested: the pose asked for, the current one, and the box checked for it. */
    void tracePose(EntityPose pose, EntityPose current, BoundingBox box) {
        note("tracePose", pose, current, box);
    }

    void traceStuck(double x, double y, double z) {
        note("traceStuck", x, y, z);
    }

    void traceVelocityReset(int axis, double value) {
        note("traceVelocityReset", axis, value);
    }

    void traceVelocityScale(int axis, double scale) {
        note("traceVelocityScale", axis, scale);
    }

    void traceVerticalCollision(double y) {
        note("traceVerticalCollision", y);
    }

    void traceVerticalVelocity(double velocityY) {
        note("traceVerticalVelocity", velocityY);
    }

    void clip(Vector x, Vector y, Vector z, BlockCollisionUtil probe) {
        note("clip", x, y, z, probe);
    }

    // The transform side: the recorded move as one step of a path (TransformWrapper). The value
    // steps of the trace (set, add, scale, blend on one axis) run again, in their order, on a
    // point's position on that axis, the way SetValue and AddValue change one; rotations and scale
    // pass through. Trace entries that only observe change nothing.

    /** One value step on an axis (0, 1, or 2 for any other axis, as in Transform2). */
    private record Step(int axis, char kind, double value, double rate) {
        double on(double x) {
            return switch (kind) {
                case '=' -> value;
                case '+' -> x + value;
                case '*' -> x * value;
                // moves x the rate's fraction of the way toward value
                default -> x + (value - x) * rate;
            };
        }
    }

    private static int slot(int axis) {
        return axis == 0 || axis == 1 ? axis : 2;
    }

    private static Step step(List<Object> values, char kind) {
        return new Step(slot(((Number) values.get(0)).intValue()), kind, ((Number) values.get(1)).doubleValue(), 0.0);
    }

    /** The value steps of the trace, in the order they were recorded. */
    private List<Step> steps() {
        List<Step> steps = new ArrayList<>();
        for (Entry entry : trace) {
            List<Object> values = entry.values();
            switch (entry.event()) {
                case "recordSet", "traceVelocityReset", "setSlip" -> steps.add(step(values, '='));
                case "recordAdd", "setTarget", "traceBoost" -> steps.add(step(values, '+'));
                case "recordScale", "setScale", "traceVelocityScale" -> steps.add(step(values, '*'));
                case "recordAddVelocity" -> {
                    for (int axis = 0; axis < 3; axis++) {
                        steps.add(new Step(axis, '+', ((Number) values.get(axis)).doubleValue(), 0.0));
                    }
                }
                // the blend is recorded for the vertical axis: its target, then its fraction
                case "recordBlend" -> steps.add(new Step(1, '~', (Double) values.get(0), (Double) values.get(1)));
                default -> {
                }
            }
        }
        return steps;
    }

    private static double run(List<Step> steps, int axis, double x) {
        for (Step step : steps) {
            if (step.axis() == axis) {
                x = step.on(x);
            }
        }
        return x;
    }

    private static Transform2 apply(List<Step> steps, Transform2 point) {
        return new Transform2(run(steps, 0, point.positionX()), run(steps, 1, point.positionY()),
                run(steps, 2, point.positionZ()), point.rotationX(), point.rotationY(), point.rotationZ(), point.scale());
    }

    /** The point after the recorded move. */
    Transform2 apply(Transform2 point) {
        return apply(steps(), point);
    }

    /**
     * The move applied times times (at least once), stopping early at the input of a step that
     * leaves the point as it was, as Transform4 does.
     */
    Transform2 applyTimes(Transform2 point, int times) {
        List<Step> steps = steps();
        Transform2 current = point;
        for (int i = 1; i < times; i++) {
            Transform2 next = apply(steps, current);
            if (TransformChain.sameBox(next, current)) {
                return current;
            }
            current = next;
        }
        return apply(steps, current);
    }

    /** Moves out[0], a position on axis, through the move; out[1], the rotation, passes through. */
    void transformPoint(int axis, Transform2 point, double[] out, double[] clobber) {
        out[0] = run(steps(), slot(axis), out[0]);
    }

    /**
     * The keyframe's position range on its axis after the move. Each step is monotone, so mapping
     * the ends is enough; a keyframe on an axis without steps comes back as it was.
     */
    Keyframe project(int index, Keyframe keyframe, Transform2 point) {
        int axis = slot(index);
        List<Step> steps = steps();
        if (keyframe.position().isEmpty() || steps.stream().noneMatch(step -> step.axis() == axis)) {
            return keyframe;
        }
        return keyframe.withPosition(keyframe.position().map(x -> run(steps, axis, x)));
    }

    /** True when the move has no step on the axis, so any range of positions there passes through unchanged. */
    boolean allowsRange(int axis) {
        int slot = slot(axis);
        return steps().stream().noneMatch(step -> step.axis() == slot);
    }

    /** True when other makes the same steps, so both move every point alike. */
    boolean matches(EvalContext other) {
        return other != null && (other == this || steps().equals(other.steps()));
    }

    boolean sameAs(EvalContext other) {
        return matches(other);
    }

    /** A hash of the steps: contexts that are sameAs each other share it. */
    int fingerprint() {
        return steps().hashCode();
    }
}

package app.epsilon;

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
    static void requireEntity(Entity2 entity) {
        if (entity != null && entity.evalContext != null) {
            entity.evalContext.worldReads++;
        }
    }

    /** Opens a scope on the entity's context; a scope on an entity without one does nothing. */
    static Scope enter(Entity2 entity) {
        EvalContext context = entity.evalContext;
        if (context == null) {
            return Scope.EMPTY;
        }
        context.depth++;
        return new Scope(context);
    }

    static Scope open(Entity2 entity) {
        return enter(entity);
    }

    static Scope scope(Entity2 entity) {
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
    Pose2 getPose() {
        Vector[] low = new Vector[lowOffsets.length];
        Vector[] high = new Vector[highOffsets.length];
        for (int axis = 0; axis < low.length; axis++) {
            low[axis] = point(axis, false);
            high[axis] = point(axis, true);
        }
        return new Pose2(low, high);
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
}

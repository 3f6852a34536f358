package app.epsilon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ExpressionTest {
    private static final Transform2 AT = new Transform2(10.0, 64.0, -5.0, 0.0, 0.0, 0.0, 1.0);

    private static EvalContext context() {
        return new EvalContext(AT, new double[] {-0.3, 0.0, -0.3}, new double[] {0.3, 1.8, 0.3}, null, 0.0);
    }

    @Test
    void expressionsEvaluateOverTheInputPosition() {
        EvalContext context = context();
        // (y + 0.5) - (x + 1) + 2, shifted down by 0.25
        Vector expression = Vector.shift(Vector.add(Vector.difference(Vector.of(1, 0.5), Vector.of(0, 1.0)), Vector.of(2.0)), false, 0.25);
        assertEquals(64.5 - 11.0 + 2.0 - 0.25, expression.evaluate(context, AT));
        assertEquals(1, expression.index());
        assertEquals(3, context.indexOf(expression));
        assertEquals(-5.0 * 4.0, Vector.multiply(Vector.of(2, 0.0), 4.0).evaluate(context, AT));
    }

    @Test
    void boxSidesFollowThePosition() {
        EvalContext context = context();
        assertEquals(9.7, context.point(0, false).evaluate(context, AT), 1e-12);
        assertEquals(65.8, context.getPose().maxAt(1).evaluate(context, AT), 1e-12);
        assertEquals(-4.4, context.pointFrom(Vector.of(2, 0.3), 2, true).evaluate(context, AT), 1e-12);
    }

    @Test
    void scopesNestOnTheEntitysContext() {
        NodeState entity = new NodeState();
        assertSame(Scope.EMPTY, EvalContext.enter(entity));
        entity.evalContext = context();
        try (Scope outer = EvalContext.enter(entity); Scope inner = EvalContext.open(entity)) {
            assertEquals(2, entity.evalContext.depth());
        }
        assertEquals(0, entity.evalContext.depth());
        assertNull(entity.evalContext.resolve(null));
    }

    @Test
    void aRecordedMoveIsAPathStepThatRunsItsValueSteps() {
        EvalContext[] moves = {context(), context()};
        for (EvalContext move : moves) {
            move.recordScale(0, 0.5);
            move.recordAdd(0, 1.0);
            move.recordSet(1, 3.0);
        }
        moves[0].traceVerticalVelocity(9.0); // observes only
        TransformChain node = TransformChain.createRoot(new Rect(6.0, 64.0, -5.0, 1.0), new StepCounter()).extend(moves[0]).extend(moves[1]);
        assertEquals(2, node.getDepth());
        assertEquals(new Transform2(3.0, 3.0, -5.0, 0.1, 0.2, 0.3, 1.0), node.evaluateUncached(new Vec3(0.1, 0.2, 0.3)));
        Keyframe frame = new Keyframe(0, Interval3.span(2.0, 4.0), Interval3.point(0.0), Interval3.point(1.0));
        assertEquals(Interval3.span(2.0, 3.0), moves[0].project(0, frame, AT).position());
        assertSame(frame, moves[0].project(2, frame, AT));
        assertTrue(moves[0].allowsRange(2));
        assertFalse(moves[0].allowsRange(1));
    }

    @Test
    void aChainsTrackerNotifiesItsListenersEachTime() {
        ChangeTracker tracker = TransformChain.createRoot(new Rect(6.0, 64.0, -5.0, 1.0), new StepCounter()).getStats();
        int[] signals = {0};
        tracker.addListener(new Listener(() -> signals[0]++));
        tracker.notifyListeners();
        tracker.notifyListeners();
        assertEquals(2, signals[0]);
    }
}

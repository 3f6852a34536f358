package app.epsilon;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class RectVisitorTest {
    // Two x cells from 1.0f by the single y cell at 2.0f; a member is (xMin, yMin, xMax).
    private static final long X = Axis.POSITIVE.positionOf(1.0f);
    private static final BoxTransforms SURFACE = new BoxTransforms((a, b, c, d) -> new Vec3(a, c, b), null,
            new Span(Axis.POSITIVE, X, X + 1), new Span(Axis.POSITIVE, Axis.POSITIVE.positionOf(2.0f),
                    Axis.POSITIVE.positionOf(2.0f)));

    @Test
    void aSurfaceBoxIsTheBoxOfTheCellsItsSweepHandsOn() {
        float next = Math.nextUp(1.0f);
        assertEquals(new BoundingBox2(1.0f, next, 2.0f, 2.0f, next, Math.nextUp(next)), SURFACE.paintWith(null));
    }
}

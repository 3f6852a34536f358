package app.epsilon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class SmoothCursorTest {
    @Test
    void aSizeChangeEndsAfterItsTime() {
        var a = new SmoothCursor();
        a.apply(new BorderSizeLerp(10, 20, 100));
        var b = a.copy();
        a.advance();
        // One tick of 50 ms leaves the 100 ms change under way.
        assertNotEquals(a, b);
        for (int i = 0; i < 2; i++) b.advance();
        a.advance();
        a.advance();
        // Once over, more ticks change nothing.
        assertEquals(a, b);
    }

    @Test
    void theLinesMoveWithinATickButNotPastTheChange() {
        var border = new SmoothCursor();
        border.apply(new BorderSizeLerp(10, 20, 100));
        assertEquals(-7.5, border.getMinX(1f));
        assertEquals(6.25, border.getMaxY(0.5f));
        border.advance();
        border.advance();
        assertEquals(10, border.getMaxX(1f));
    }

    @Test
    void theBorderHoldsOnlyWhoIsInsideIt() {
        var border = new SmoothCursor();
        border.apply(new Scalar(10));
        assertTrue(border.collidesWith(0, 0, new BoundingBox(4, 0, -1, 5.5, 2, 1)));
        assertFalse(border.collidesWith(0, 0, new BoundingBox(-1, 0, -1, 1, 2, 1)));
        // An entity already outside passes through.
        assertFalse(border.collidesWith(6, 0, new BoundingBox(5.5, 0, -1, 6.5, 2, 1)));
        var mesh = border.buildMesh();
        assertEquals(5, mesh.boundAt(2, 2));
        assertFalse(mesh.isFilled(1, 0, 1));
        assertTrue(mesh.isFilled(2, 0, 1));
    }
}

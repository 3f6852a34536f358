package app.epsilon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import org.junit.jupiter.api.Test;

class SmoothCursorTest {
    @Test
    void aSizeChangeEndsAfterItsTime() {
        var a = new SmoothCursor();
        a.apply(new Span3(10, 20, 100));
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
}

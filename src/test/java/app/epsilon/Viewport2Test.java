package app.epsilon;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class Viewport2Test {
    @Test
    void uniformAnchorsKeepsTheMaximumSize() {
        Vec3 zero = new Vec3(0, 0, 0);
        Viewport2 viewport = new Viewport2(new Vec3(1, 2, 3), zero, zero, zero, zero,
                new Dimensions(1, 1), new Dimensions(4, 5), true, true, null, null, null);
        assertEquals(new Dimensions(4, 5), viewport.uniformAnchors().maxSize());
    }
}

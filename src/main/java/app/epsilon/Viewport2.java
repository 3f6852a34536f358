/*
 * Immutable viewport settings whose two methods return changed copies.
 */
package app.epsilon;

public record Viewport2(Vec3 anchor, Vec3 pivot, Vec3 extent, Vec3 origin, Vec3 focus,
                        Dimensions minSize, Dimensions maxSize,
                        boolean visible, boolean enabled, Long timeout,
                        Style style, BoundingBox layout) {

    /**
     * Copies with pivot and extent both set to anchor, keeping every other component.
     */
    public Viewport2 uniformAnchors() {
        return new Viewport2(anchor, anchor, anchor, origin, focus, minSize, maxSize,
                             visible, enabled, timeout, style, layout);
    }

    /**
     * Copies with only focus replaced.
     */
    public Viewport2 withFocus(Vec3 focus) {
        return new Viewport2(anchor, pivot, extent, origin, focus, minSize, maxSize,
                             visible, enabled, timeout, style, layout);
    }
}

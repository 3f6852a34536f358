/*
 * Command record whose accessor aliases let each caller read port, eye, target, up,
 * includeGeometry and glow under its own names; each alias returns the component unchanged, and
 * tint has no alias.
 */
package app.epsilon;

public record Batch3(int port, Vector eye, Vector[] target, Vector[] up, boolean includeGeometry, float glow, Vector tint) implements Command {
    // The names the path solvers read the components by.
    int axis() { return port; }
    int getSlot() { return port; }
    int dimension() { return port; }
    Vector offset() { return eye; }
    Vector getVector() { return eye; }
    Vector point() { return eye; }
    Vector[] extraTerms() { return target; }
    Vector[] getHulls() { return target; }
    Vector[] bases() { return up; }
    Vector[] getBases() { return up; }
    boolean usesMaterial() { return includeGeometry; }
    boolean isClosed() { return includeGeometry; }
    boolean skipBoundary() { return includeGeometry; }
    float scale() { return glow; }
}

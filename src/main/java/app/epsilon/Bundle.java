package app.epsilon;

public record Bundle(Vector ray, Vector g0, Vector g1, Vector g2, boolean useBarycentric) {
    // The names the sweep and tick code read the components by.
    Vector originAxis() { return ray; }
    Vector getStart() { return g0; }
    Vector base() { return g0; }
    Vector getEnd() { return g1; }
    Vector outer() { return g1; }
    Vector boundAxis() { return g2; }
    boolean getKind() { return useBarycentric; }
    boolean kind() { return useBarycentric; }
}

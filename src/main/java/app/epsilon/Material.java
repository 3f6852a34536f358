package app.epsilon;

public record Material(
        Vector ambient, Vector diffuse, Vector specular, Vector emissive,
        float shininess, boolean twoSided, double[] uvTransform
) implements Command {
    // The names the path solvers read the components by: the x side, the z side, the y anchor,
    // then the y limit (also read as the scale), whether the anchor applies, and the sampled values.
    Vector getBase() { return ambient; }
    Vector lowerSide() { return ambient; }
    Vector getSide() { return diffuse; }
    Vector upperSide() { return diffuse; }
    Vector getTop() { return specular; }
    Vector anchor() { return specular; }
    float getScale() { return shininess; }
    float offset() { return shininess; }
    float limit() { return shininess; }
    boolean hasAnchor() { return twoSided; }
    double[] values() { return uvTransform; }
}

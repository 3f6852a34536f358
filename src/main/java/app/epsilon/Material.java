package app.epsilon;

public record Material(
        Vector ambient, Vector diffuse, Vector specular, Vector emissive,
        float shininess, boolean twoSided, double[] uvTransform
) implements Command {}

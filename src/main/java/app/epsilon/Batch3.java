package app.epsilon;

public record Batch3(int port, Vector eye, Vector[] target, Vector[] up, boolean includeGeometry, float glow, Vector tint) implements Command {}

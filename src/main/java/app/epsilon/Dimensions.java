package app.epsilon;

public record Dimensions(float width, float height) {}

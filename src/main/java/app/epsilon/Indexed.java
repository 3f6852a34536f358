package app.epsilon;

public record Indexed(int index, Integer value) {}

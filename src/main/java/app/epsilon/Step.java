package app.epsilon;

public record Step(Indexed element, Cursor2 rest) {}

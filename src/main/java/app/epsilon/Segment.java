package app.epsilon;

public record Segment(Vector lerpA, Vector lerpB, int primA, int primB, Vector cellPos, Vector neighborPos) implements Variant {}

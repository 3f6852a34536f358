package app.epsilon;

public record Segment(Vector lerpA, Vector lerpB, int primA, int primB, Vector cellPos, Vector neighborPos) implements Variant {
    // The names PathRouter reads the components by: the x and z references and their cell
    // offsets, and the low and high y.
    Vector startRef() { return lerpA; }
    Vector endRef() { return lerpB; }
    int startOffset() { return primA; }
    int endOffset() { return primB; }
    Vector bottom() { return cellPos; }
    Vector top() { return neighborPos; }
}

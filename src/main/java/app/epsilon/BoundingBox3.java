package app.epsilon;

public final class BoundingBox3 {
}

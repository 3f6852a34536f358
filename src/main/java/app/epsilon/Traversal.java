package app.epsilon;

// SKELETON part4
public final class Traversal {
}

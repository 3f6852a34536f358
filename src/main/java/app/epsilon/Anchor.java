package app.epsilon;

final class Anchor {
}

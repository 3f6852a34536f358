package app.epsilon;

final class RangeSegment {
}

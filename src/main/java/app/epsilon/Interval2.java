package app.epsilon;

public final class Interval2 {
}

package app.epsilon;

public final class Index3 {
}

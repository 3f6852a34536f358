package app.epsilon;

record WrappedState(Scope3 state) implements Node {
}

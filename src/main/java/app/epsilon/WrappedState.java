package app.epsilon;

record WrappedState(ScopeKind state) implements Node {
}

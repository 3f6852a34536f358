package app.epsilon;

public record EntityPair(NodeLoader source, WorldAccess target) {
}

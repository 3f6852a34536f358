package app.epsilon;

public sealed interface Marker3 permits NoInteraction, PlayerStateHolder, PlacedEntityHolder {
}

package app.epsilon;

public sealed interface Interaction permits NoInteraction, PlayerInteraction, EntityInteraction {
}

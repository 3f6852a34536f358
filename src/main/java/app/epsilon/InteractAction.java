package app.epsilon;

/**
 * What an interaction targets: a block hit (ShapeSnapshot) or an entity (an EntityTarget such as
 * EntityHit). A null target means the look hits nothing.
 */
public interface InteractAction {
}

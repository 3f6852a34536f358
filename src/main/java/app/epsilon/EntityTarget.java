package app.epsilon;

/**
 * An entity that an interaction targets: its slot (entity id) and the position it is seen from.
 */
public interface EntityTarget extends InteractAction {
    int slot();

    Vec3 source();
}

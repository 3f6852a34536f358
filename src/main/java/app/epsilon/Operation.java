package app.epsilon;

/**
 * A client action that the player's data checks against the phase it has reached.
 */
public interface Operation extends Event {
}

package app.epsilon;

/**
 * Check whether a specific distance of reach is enough.
 */
public interface ReachCheck {
  /**
   * Whether the given distance is reached.
   *
   * @param reach distance between player and target
   * @return whether the distance is reached
   */
  boolean reached(float reach);
}

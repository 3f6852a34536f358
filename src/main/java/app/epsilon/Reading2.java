package app.epsilon;

/**
 * Stamp is a boxed Long and may be null. Nothing requires min to be at most max.
 */
public record Reading2 (float min, float max, Long stamp, int quality) implements Component {
}

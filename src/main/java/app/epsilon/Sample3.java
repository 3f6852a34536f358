package app.epsilon;

/**
 * Weight and index are stored as given, with no range checks.
 */
public record Sample3 (float weight, int index) implements Component {
}

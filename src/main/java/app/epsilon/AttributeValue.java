package app.epsilon;

/**
 * The resolved value of one attribute. It never changes, so a copy is an equal value.
 */
public record AttributeValue(double value) {
    AttributeValue copy() {
        return new AttributeValue(value);
    }
}

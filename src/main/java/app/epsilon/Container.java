package app.epsilon;

/**
 * One element of an event batch, as sent to the player's event sink.
 */
public record Container(Element element) {
}

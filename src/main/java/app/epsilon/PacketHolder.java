/*
 * Event wrapping one AttributeModifiers payload, held as given without copying.
 */
package app.epsilon;

public record PacketHolder(AttributeModifiers payload) implements Event {
}

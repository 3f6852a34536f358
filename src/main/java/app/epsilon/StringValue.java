/*
 * Text source wrapping a single String value.
 */
package app.epsilon;

public record StringValue(String value) implements TextSource {}

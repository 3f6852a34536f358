/*
 * Summarises a chat packet by raw byte length and a name that may be empty.
 */
package app.epsilon;

public record Passthrough(int length, String name) implements ChatResult {
}

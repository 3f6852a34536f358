/*
 * Immutable record carrying a single int count.
 */
package app.epsilon;

public record CountHolder(int count) {

}

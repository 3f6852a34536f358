/*
 * Record wrapping a boxed Long, which may be null, as a TextSource.
 */
package app.epsilon;

public record LongBox(Long value) implements TextSource {
}

/*
 * Immutable record grouping a long time, an int id, a UUID and a name.
 */
package app.epsilon;

import java.util.UUID;

public record Token2(long time, int id, UUID uuid, String name) {
}

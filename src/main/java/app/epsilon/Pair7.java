/*
 * An immutable record pairing a head Arc with a raw rest list.
 */
package app.epsilon;

import java.util.List;

public record Pair7(
    Arc head,
    List rest) {
}

/*
 * Ordered hash nodes that make up an accumulator root.
 */
package app.epsilon;

import java.util.List;

public record NodeList(List<HashNode> nodes) {
}

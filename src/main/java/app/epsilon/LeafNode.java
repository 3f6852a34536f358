package app.epsilon;

/**
 * A search-tree state that ends at a frontier.
 */
final class LeafNode implements Node {
    final Frontier frontier;

    LeafNode(Frontier frontier) {
        this.frontier = frontier;
    }
}

package app.epsilon;

/**
 * A score for a node.
 *
 * @param score the score
 * @param node the node for the score
 */
record CandidateScore(int score, BlockState node) {
}

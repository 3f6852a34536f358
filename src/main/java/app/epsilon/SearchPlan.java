package app.epsilon;

/**
 * State of a search step.
 *
 * @param depth the search depth
 * @param parent the parent node
 * @param step the step range
 * @param budget the budget
 * @param limit the limit
 */
record SearchPlan(int depth, BlockState parent, IntRangeSet step, int budget, int limit) {

}

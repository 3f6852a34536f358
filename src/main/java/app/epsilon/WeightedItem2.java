package app.epsilon;

/**
 * Pairs an item with its weight; nothing here checks the weight's range.
 */
record WeightedItem2(SpanPair item, double weight) {

}

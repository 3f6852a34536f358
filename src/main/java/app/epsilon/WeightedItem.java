package app.epsilon;

/**
 * An item paired with a weight.
 *
 * @param weight the weight
 * @param item   the weighted item
 */
record WeightedItem(float weight, FloatRange2 item) {
}

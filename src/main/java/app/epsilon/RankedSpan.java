/*
 * Pairs a SpanPair item with a double weight.
 */
package app.epsilon;

record RankedSpan(SpanPair item, double weight) {

}

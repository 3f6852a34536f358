/*
 * Pairs a SpriteState core with a Bundle3 plan.
 */
package app.epsilon;

record SpanPair(SpriteState core, Bundle3 plan) {
}

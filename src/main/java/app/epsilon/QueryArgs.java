/*
 * Bundles a SpanPair, a Vec3, a raw item list and a radius as one value.
 */
package app.epsilon;

import java.util.List;

record QueryArgs(SpanPair span, Vec3 shape, List items, double radius) {

}

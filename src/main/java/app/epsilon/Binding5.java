/*
 * Pairs a BoundingBox2 range with a SerializableSupplier named scale.
 */
package app.epsilon;

record Binding5(BoundingBox2 range, SerializableSupplier scale) {}

/*
 * Holds one numeric range on a single indexed axis, tied to a source.
 */
package app.epsilon;

record RangeSpec(SourceIdentity source, int index, double min, double max) {}

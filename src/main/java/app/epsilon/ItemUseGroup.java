/*
 * Pairs an owning IntRangeSet with an array of ItemUseEntry values.
 */
package app.epsilon;

record ItemUseGroup(IntRangeSet owner, ItemUseEntry[] entries) {}

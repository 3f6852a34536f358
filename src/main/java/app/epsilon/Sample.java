/*
 * Immutable value holding one point together with its key and tag.
 */
package app.epsilon;

record Sample(Vec3 point, long key, long tag) {
}

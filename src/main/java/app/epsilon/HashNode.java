/*
 * Four 64-bit digest words plus the payload byte count they cover.
 */
package app.epsilon;

record HashNode(long word0, long word1, long word2, long word3, long size) {
}

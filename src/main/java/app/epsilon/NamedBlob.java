/*
 * Pairs a name with a byte array; equals compares the array by reference, not by content.
 */
package app.epsilon;

record NamedBlob(String name, byte[] data) {
}

/*
 * Immutable pair of a Kernel and an int index, compared by both components.
 */
package app.epsilon;

record KernelEntry(Kernel kernel, int index) {}

/*
 * Command record holding three vectors and a viewport flag.
 */
package app.epsilon;

public record Triple2(Vector n0, Vector n1, Vector n2, boolean viewport) implements Command {}

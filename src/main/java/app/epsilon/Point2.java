/*
 * Record of three int coordinates and a validity flag.
 */
package app.epsilon;

public record Point2(int x, int y, int z, boolean valid) {}

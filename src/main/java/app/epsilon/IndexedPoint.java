/*
 * Record of three int coordinates and an Actor, implementing Shape6.
 */
package app.epsilon;

public record IndexedPoint(int x, int y, int z, Actor value) implements Shape6 {}

/*
 * Carries x and y offsets, a frame count and a ShapeData easing.
 */
package app.epsilon;

public record Sample2(float offsetX, float offsetY, int frames, ShapeData easing) {}

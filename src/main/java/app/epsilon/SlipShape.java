package app.epsilon;

/**
 * Holds a shape vector together with its friction as a float.
 */
record SlipShape(Vec3 shape, float friction) {
}

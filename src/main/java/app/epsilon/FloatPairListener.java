/*
 * Single-method callback receiving two float values together, usable as a lambda target.
 */
package app.epsilon;

interface FloatPairListener {
    void accept(float first, float second);
}

/*
 * Single-method test on a primitive float, so no boxing.
 */
package app.epsilon;

interface FloatPredicate {
  boolean test(float value);
}

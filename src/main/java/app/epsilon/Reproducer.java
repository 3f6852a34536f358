/*
 * Functional interface testing a float time range, minTime to maxTime, for a boolean.
 */
package app.epsilon;

@FunctionalInterface
public interface Reproducer {
    boolean reproduces(float minTime, float maxTime);
}

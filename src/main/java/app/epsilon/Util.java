/*
 * A final class with a private constructor, so it cannot be instantiated.
 */
package app.epsilon;

public final class Util {
    private Util() {}
}

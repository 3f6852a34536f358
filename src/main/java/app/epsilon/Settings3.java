/*
 * Value record of an int width and three boolean flags.
 */
package app.epsilon;

public record Settings3(int width, boolean fullscreen, boolean vsync, boolean debug) {
}

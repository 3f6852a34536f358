/*
 * Callback taking an Axis and a long position and returning a boolean.
 */
package app.epsilon;

interface PositionVisitor {
	boolean visit(Axis axis, long position);
}

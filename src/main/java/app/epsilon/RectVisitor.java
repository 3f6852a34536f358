package app.epsilon;

interface RectVisitor {
	/**
	 * Receives one rectangle as float min and max corners and returns a boolean.
	 */
	boolean visit(float minX, float minY, float maxX, float maxY);
}

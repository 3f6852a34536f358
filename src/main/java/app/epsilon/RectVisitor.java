package app.epsilon;

interface RectVisitor {
	/**
	 * Receives one rectangle, its x range and then its y range (as ShapeFunction.member takes them),
	 * and returns whether to go on.
	 */
	boolean visit(float minX, float maxX, float minY, float maxY);
}

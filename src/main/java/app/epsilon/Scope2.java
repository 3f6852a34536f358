/*
 * Nested scope exposing parent, resolver, block-state binding and point offset.
 */
package app.epsilon;

public interface Scope2 {
	Scope2 getParent();

	PlayerState getResolver();

	BlockStateLookup getBinding();

	Point getOffset();
}

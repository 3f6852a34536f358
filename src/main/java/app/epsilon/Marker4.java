/*
 * Empty marker interface; implementing it adds no methods to provide.
 */
package app.epsilon;

public interface Marker4 {}

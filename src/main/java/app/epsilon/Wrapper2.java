/*
 * Record wrapping a single key, compared and hashed by that key.
 */
package app.epsilon;

record Wrapper2(Object key) {}

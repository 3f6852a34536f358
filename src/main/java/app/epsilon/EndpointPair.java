/*
 * Package-private record holding two Frontier values, first and second.
 */
package app.epsilon;

record EndpointPair(Frontier first, Frontier second) {
}

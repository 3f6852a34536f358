/*
 * Pairs a count with the route gate it belongs to.
 */
package app.epsilon;

record CountedState(
        int count,
        RouteGate kind
) {
}

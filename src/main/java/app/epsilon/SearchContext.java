/*
 * Bundles gate, trace, node, start column and route config for one search.
 */
package app.epsilon;

record SearchContext(
        RouteGate state,
        InteractAction trace,
        PredictionPlayer node,
        Transform2 startColumn,
        Vec3 routeConfig
) {
}

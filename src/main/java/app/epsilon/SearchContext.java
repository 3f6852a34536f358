package app.epsilon;

/**
 * Search inputs; SearchState takes its gate from the state component.
 */
record SearchContext(
        RouteGate state,
        DeathLocation trace,
        PredictionPlayer node,
        Position startColumn,
        Vec3 routeConfig
) {
}

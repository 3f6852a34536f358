package app.epsilon;

/**
 * Search inputs; SearchState takes its gate from the state component.
 */
record SearchContext(
        RouteGate state,
        DeathLocation trace,
        AimSession node,
        Position startColumn,
        Vec3 routeConfig
) {
}

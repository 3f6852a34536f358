package app.epsilon;

/**
 * Sealed, so RouteNone, RouteOption and RouteStop are the only implementations.
 */
sealed interface RouteGate permits RouteNone, RouteOption, RouteStop {
    boolean isOpen();
}

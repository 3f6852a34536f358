package app.epsilon;

/**
 * Sealed, so RouteLink, RouteOption and RouteStop are the only implementations.
 */
sealed interface RouteGate permits RouteLink, RouteOption, RouteStop {
    boolean isOpen();
}

package app.epsilon;

/**
 * Pointer state as PointerState.resolveState reports it from its active, pressed and moved flags.
 */
public enum MoveMode {
    NONE,
    PRESSED,
    MOVED,
    ACTIVE,
    ACTIVE_PRESSED
}

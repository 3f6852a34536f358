package app.epsilon;

/**
 * The gate of a position whose look targets nothing; like RouteStop it is never open.
 */
enum RouteNone implements RouteGate {
    INSTANCE;

    @Override
    public boolean isOpen() {
        return false;
    }
}

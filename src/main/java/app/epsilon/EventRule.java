package app.epsilon;

/**
 * A rule that accepts or rejects one event; QuadBaker runs a list of them over an event.
 */
public interface EventRule {
    boolean allowsEvent(Event event);
}

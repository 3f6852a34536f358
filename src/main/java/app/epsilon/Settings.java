package app.epsilon;

/**
 * What a ClockSync starts from: the profile of its primary window, the boost whose profile sets
 * the secondary window, and the initial delay.
 */
public record Settings(Bounds baseline, Boost boost, long initialDelay) {

    /**
     * The burst allowance: its own profile for the secondary window.
     */
    public record Boost(Bounds profile) {
    }
}

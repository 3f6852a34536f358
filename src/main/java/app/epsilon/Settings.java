package app.epsilon;

/**
 * What a ClockSync starts from: the profile of its primary window, the boost whose profile sets
 * the secondary window, and the initial delay.
 */
public record Settings(Bounds baseline, Boost boost, long initialDelay) {

    /**
     * Geometry's whole profile for the primary window; the boost's profile lies around Geometry's
     * remaining centre, built the way whole() builds its own range; the delay is the initial tick
     * that ClockSync(Bounds) passes beside the default boost.
     */
    public static final Settings DEFAULT = new Settings(Geometry.whole(),
            new Boost(Geometry.around(Range2.fromCenter(Geometry.valueH))), ClockSync.initialTick());

    /**
     * The burst allowance: its own profile for the secondary window.
     */
    public record Boost(Bounds profile) {
    }
}

package app.epsilon;

/**
 * What a ClockSync starts from: the profile of its primary window, the boost whose profile sets
 * the secondary window, and the initial delay.
 */
public record Settings(Bounds baseline, Boost boost, long initialDelay) {

    /**
     * Geometry's whole profile for the primary window. The boost's profile is Geometry.around a
     * range centred, as whole() centres its own, on Geometry.valueH. The delay is the initial
     * tick that ClockSync(Bounds) passes beside the default boost.
     */
    public static final Settings DEFAULT = new Settings(Geometry.whole(),
            new Boost(Geometry.around(Range2.fromCenter(Geometry.valueH))), ClockSync.initialTick());

    /**
     * The burst allowance: its own profile for the secondary window.
     */
    public record Boost(Bounds profile) {
    }
}

package app.epsilon;

/**
 * Where an inbound boost comes from, with the interval of angles it allows.
 */
public record BoostSource(Object source, Interval2 interval) {

    public Interval2 getInterval() {
        return interval;
    }
}

package app.epsilon;

/**
 * Where an inbound boost comes from, with the interval of angles it allows.
 */
public record BoostSource(Object source, YawRanges interval) {

    public YawRanges getInterval() {
        return interval;
    }
}

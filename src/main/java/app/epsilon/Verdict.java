package app.epsilon;

/**
 * What a check hands on: a record that implements this type, or one of the fixed outcomes below.
 * The outcomes are compared by identity.
 */
public interface Verdict {
    Verdict ALWAYS = Outcome.ALWAYS;
    Verdict NEVER = Outcome.NEVER;
    Verdict PENDING = Outcome.PENDING;
    Verdict COMPLETE = Outcome.COMPLETE;
    Verdict TIMED_OUT = Outcome.TIMED_OUT;

    /**
     * ALWAYS, NEVER and PENDING answer whether a constraint holds on a whole box; COMPLETE,
     * PENDING and TIMED_OUT tell where a timed phase stands.
     */
    enum Outcome implements Verdict {
        ALWAYS,
        NEVER,
        PENDING,
        COMPLETE,
        TIMED_OUT
    }
}

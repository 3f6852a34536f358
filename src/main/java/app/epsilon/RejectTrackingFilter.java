package app.epsilon;

import java.util.List;

/**
 * Wrapping {@link Admission} that records whether
 * the inner filter rejected at least one candidate during its
 * {@link #admits(Box, BoundingBox2, List)}
 * calls. Callers read the {@link #rejected} field afterwards.
 */
final class RejectTrackingFilter implements Admission {

    private final Admission delegate;
    boolean               rejected;
    RejectTrackingFilter(Admission d) { this.delegate = d; }
    @Override public boolean admits(Box peer,
            BoundingBox2 range, List op) {
        if (delegate.admits(peer, range, op)) return true;
        rejected = true;
        return false;
    }
}

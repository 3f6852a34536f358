/*
 * Carries one packed position as an unchecked exception built with no message, cause, suppression
 * or stack trace.
 */
package app.epsilon;

public final class PositionException extends RuntimeException {
    private final long position;

    public PositionException(long position) {
        super(null, null, false, false);
        this.position = position;
    }

    public long getPosition() {
        return position;
    }

    private static final long serialVersionUID = 1L;
}

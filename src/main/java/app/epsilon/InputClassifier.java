package app.epsilon;

/**
 * Tells which movement packet the client has to send for a tick.
 */
final class InputClassifier {

    private InputClassifier() {
    }

    /**
     * A client reports its position when it moved far enough (or its position is due anyway), its
     * rotation when it turned, and otherwise a status packet only when its ground or collision
     * status changed.
     */
    static InputKind classify(boolean positionDue, boolean rotationChanged, boolean statusChanged) {
        if (positionDue) {
            return rotationChanged ? InputKind.POSITION_ROTATION : InputKind.POSITION;
        }
        if (rotationChanged) {
            return InputKind.ROTATION;
        }
        return statusChanged ? InputKind.FLYING : InputKind.NONE;
    }
}

package app.epsilon;

/** How an entity moved in its last step: on foot, stepping up, or through liquid. */
enum MoveType {
    WALKING(false, true),
    STEPPING(false, true),
    SWIMMING(true, false);

    private final boolean liquid;
    private final boolean stepUp;

    MoveType(boolean liquid, boolean stepUp) {
        this.liquid = liquid;
        this.stepUp = stepUp;
    }

    boolean isLiquid() {
        return liquid;
    }

    boolean canStepUp() {
        return stepUp;
    }
}

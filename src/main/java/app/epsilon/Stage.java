package app.epsilon;

/**
 * The stage a move sequence has reached, in order: NONE, then FIRST and the stages after it.
 * PlayerData.applyAction dispatches on the ordinal (0 to 3), and updateStage walks forward with
 * next() until NONE or a stage its resolver settles on.
 */
public enum Stage {
    NONE,
    FIRST,
    SECOND,
    THIRD;

    /** The stage after this one; the last one is followed by NONE. */
    Stage next() {
        Stage[] stages = values();
        return ordinal() + 1 < stages.length ? stages[ordinal() + 1] : NONE;
    }
}

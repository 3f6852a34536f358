package app.epsilon;

/**
 * Has a single abstract method, so a lambda can implement it.
 */
public interface Resolver {
    Answer at(Stage mode);

    /** What PlayerData.updateStage does with a stage: keep it, move on to the next, or clear to NONE. */
    enum Answer {
        KEEP,
        NEXT,
        CLEAR
    }
}

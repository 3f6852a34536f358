package app.epsilon;

/**
 * One client action as a tick's entries record it for InteractionHandler: the action and whether
 * it came flagged (digging treats a flagged frame differently).
 */
record RecordedAction(ReplayedAction action, boolean flagged) implements Event {

    boolean isFlagged() {
        return flagged;
    }
}

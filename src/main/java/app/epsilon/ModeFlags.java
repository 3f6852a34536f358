package app.epsilon;

record ModeFlags(boolean flagged, boolean matched, boolean forced) {
    ModeFlags(int count, ChatMode mode) {
        this(count > 0, mode == ChatMode.MATCHED, /*forced*/ false);
    }

    ModeFlags withForced() {
        return new ModeFlags(flagged, matched, true);
    }
}

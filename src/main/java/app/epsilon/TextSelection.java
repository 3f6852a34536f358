package app.epsilon;

/**
 * The text a player's client offers to paste: its default text and the selected part of it, each
 * null when there is none.
 */
record TextSelection(String primaryText, String selectedText) {
    static final TextSelection NONE = new TextSelection(null, null);
}

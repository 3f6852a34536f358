package app.epsilon;

/**
 * A window click that PlayerData.validateClick checks: its kind, whether the packet was well
 * formed, and whether an item was on the cursor.
 */
public record ClickRequest(ClickType type, boolean isValid, boolean hasCursorItem) {
}

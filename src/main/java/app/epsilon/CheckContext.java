package app.epsilon;

/**
 * What a world view reports for a session's position (WorldAccess.getEquipment), and the last one
 * a player's tracked state keeps: its kind, and the ticks it moves the player's item-use chains
 * on by.
 */
public interface CheckContext {

    CheckType type();

    int delta();
}

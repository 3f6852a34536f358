package app.epsilon;

/**
 * What a world view reports for a session's position (WorldAccess.getEquipment), and the last one
 * a player's tracked state keeps. No member is read through this type.
 */
public interface CheckContext {
}

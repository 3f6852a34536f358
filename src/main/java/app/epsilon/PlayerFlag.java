package app.epsilon;

import java.util.UUID;

/**
 * Whether the player with this profile id is shown in the tab list.
 */
public record PlayerFlag(UUID uuid, boolean listed) implements PacketData {
}

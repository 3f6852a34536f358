package app.epsilon;

/**
 * The client dropped one item: the action of a digging packet with the DROP_ITEM action, with the
 * block position, face and sequence that it carries.
 */
public record ServerPacket(int x, int y, int z, int face, int sequence) implements Operation {
}

package app.epsilon;

public record Flags2(int id, String name, int level, int index, boolean enabled, boolean hidden, boolean fixed, boolean active) implements SequencedPacket {
    public int entityId() { return id; }
}

package app.epsilon;

public record EntityEffectUpdate(int id, String name, int level, int index, boolean enabled, boolean hidden, boolean fixed, boolean active) implements SequencedPacket {
    public int entityId() { return id; }
}

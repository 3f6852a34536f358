package app.epsilon;

public record IntSlot(int id, int value) implements SequencedPacket {
}

package app.epsilon;

public record BlockChangeAck(int index) implements Block {
}

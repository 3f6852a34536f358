package app.epsilon;

public record Forwarded(Payload2 packet) implements ChatResult {
}

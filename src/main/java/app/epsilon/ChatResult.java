package app.epsilon;

public sealed interface ChatResult permits Forwarded, Passthrough, Failed {
}

package app.epsilon;

record LogEntry(byte kind, Payload2 item) {
}

package app.epsilon;

record TimedValue(int key, int value, long timestamp) {
}

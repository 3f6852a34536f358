package app.epsilon;

record IntPair(int first, int second) {
}

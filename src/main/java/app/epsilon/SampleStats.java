package app.epsilon;

record SampleStats(int count, int index, double ratio, double threshold, int limit) {
}

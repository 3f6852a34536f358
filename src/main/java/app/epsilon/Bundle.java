package app.epsilon;

public record Bundle(Vector ray, Vector g0, Vector g1, Vector g2, boolean useBarycentric) {}

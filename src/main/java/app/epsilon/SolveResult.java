package app.epsilon;

import java.util.List;

/** A list of positions plus a completeness flag. */
record SolveResult(List<PredictionPlayer> positions, boolean finished) {}

package app.epsilon;

/** A recorded block sweep: the swept shape as a command. */
record SweepCommand(Vector[] points, boolean requiresSolid, int[] fixedCell, boolean allowsHits)
        implements Command, SweepShape {
}

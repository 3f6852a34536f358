package app.epsilon;

/** A request to trace hits of the bundle's rays through the pose's box, in the given mode. */
record Placement3(Bundle bundle, Pose2 pose, TraceMode mode) implements Variant {
}

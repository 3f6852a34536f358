package app.epsilon;

/** A request to trace hits of the bundle's rays through the pose's box, in the given mode. */
record BoxTraceRequest(Bundle bundle, ExpressionBox pose, TraceMode mode) implements Variant {
}

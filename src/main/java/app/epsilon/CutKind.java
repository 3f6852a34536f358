package app.epsilon;

/** How an interval compares with a cut value: decided outright, exactly, inexactly, or already implied. */
public enum CutKind {
    DECIDED,
    EXACT,
    INEXACT,
    REDUNDANT
}

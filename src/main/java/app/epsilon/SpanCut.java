package app.epsilon;

/** Which ends of a span a cut trims. */
enum SpanCut {
    BOTH,
    START,
    END
}

package app.epsilon;

/**
 * How BeamTracer traces a pose: NONE runs only the direct-hit check, ALL runs edge tracing and the
 * direct-hit check, SINGLE traces edges without hollowing, DEFAULT traces hollowed edges only.
 */
enum TraceMode {
    NONE,
    SINGLE,
    ALL,
    DEFAULT
}

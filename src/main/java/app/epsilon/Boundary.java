package app.epsilon;

/**
 * A boundary around a scale: tolerance gives its half width for an epsilon (see Quantizer).
 */
public interface Boundary {
    /** The scale that the boundary stands around. */
    double scale();

    /** The half width of the boundary for the given epsilon. */
    double tolerance(double epsilon);
}

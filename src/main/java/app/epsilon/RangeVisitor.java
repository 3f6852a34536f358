package app.epsilon;

/**
 * Visits a range given by its two bounds.
 */
interface RangeVisitor {
    void visit(long from, long to);
}

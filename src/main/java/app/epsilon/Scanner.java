package app.epsilon;

import java.util.function.LongUnaryOperator;

/**
 * One side of a RootSearch bracket: the keys whose scaled index, through operator, lies in signal.
 * findStart gives the first such key in from..to (a key past to when there is none), and findEnd
 * the last key from start on whose index stays in the same range of signal. RootSearch keeps the
 * two walks; counter is where the refinement pass records its steps.
 */
record Scanner(IndexRangeSet signal, LongUnaryOperator operator, StepCounter counter) {

    long findStart(long from, long to) {
        return RootSearch.findExact(signal, operator, from, to, counter);
    }

    long findEnd(long start, long to) {
        return RootSearch.boundary(signal, operator, start, to);
    }
}

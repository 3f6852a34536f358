package app.epsilon;

/**
 * Running lowest and highest value of a fold, and how many values were folded in.
 */
final class Extrema {
    double min = Double.POSITIVE_INFINITY;

    double max = Double.NEGATIVE_INFINITY;

    int counter;

    void add(double value) {
        if (value < min) {
            min = value;
        }
        if (value > max) {
            max = value;
        }
        counter++;
    }
}

package app.epsilon;

import java.util.List;

/**
 * A recorded comparison: the expression points().get(index) against value, as an upper bound
 * when upper is set; decided holds the outcome seen when it was recorded.
 */
record Cut(CutType type, List points, int index, double value, boolean upper, boolean decided) implements Command {
    CutType getType() {
        return type;
    }
}

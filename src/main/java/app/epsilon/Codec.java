package app.epsilon;

import java.util.List;

/**
 * What a Pipeline does with its elements: transforms one or all of them, charges work done on
 * behalf of a run of elements to the first, tells which elements may fail part way with a
 * PositionException and splits such an element at the reported position.
 */
public interface Codec {

    /** Transforms a whole list at once, as a pipeline does with a large one. */
    List transformAll(List items);

    Object transform(Object item);

    /** Charges the work on count elements to the given element. */
    void applyAt(Object item, int count);

    /** Whether expanding the element may stop with a PositionException. */
    boolean isSkippable(Object item);

    /** Splits a transformed element at the position that a PositionException reported. */
    List expandBy(Object item, long position);
}

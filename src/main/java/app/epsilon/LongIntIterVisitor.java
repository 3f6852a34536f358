/*
 * Callback given a long and a primitive int iterator, returning a boolean.
 */
package app.epsilon;

import java.util.PrimitiveIterator;

public interface LongIntIterVisitor {
    boolean visit(long getItem, PrimitiveIterator.OfInt getValue);
}

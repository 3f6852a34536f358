/*
 * Callback given a long and an int, returning nothing.
 */
package app.epsilon;

public interface LongIntVisitor {
    void visit(long getItem, int getValue);
}

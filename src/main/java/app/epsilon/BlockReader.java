/*
 * Single-method interface that reads from a long start position into a double array.
 */
package app.epsilon;

public interface BlockReader {
    void read(long start, double[] dest);
}

/*
 * AutoCloseable whose close throws no checked exception, suiting try-with-resources.
 */
package app.epsilon;

public interface ScopedHandle extends AutoCloseable {

    InteractAction handle();

    @Override
    void close();
}

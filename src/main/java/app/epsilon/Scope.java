/*
 * Closes its EvalContext in try-with-resources; EMPTY holds none, so closing it does nothing.
 */
package app.epsilon;

public final class Scope implements AutoCloseable {
    static final Scope EMPTY = new Scope(null);
    private final EvalContext resource;
    Scope(EvalContext resource) {
        this.resource = resource;
    }
    @Override
    public void close() {
        if (resource != null) {
            resource.close();
        }
    }
}

/*
 * Defines a value source whose resolve step, by default, ignores the factory and returns get().
 */
package app.epsilon;

public interface Lazy {
    Object get();
    default Object resolve(ValueFactory valueFactory) { return get(); }
}

package app.epsilon;

/**
 * Has a single abstract method, so a lambda can implement it.
 */
public interface Resolver {
    Resolution resolve(Mode4 mode);
}

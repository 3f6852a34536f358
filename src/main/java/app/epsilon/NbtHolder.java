package app.epsilon;

/**
 * A Lazy value that exposes its scope through getTag.
 */
public interface NbtHolder extends Lazy {

    Scope2 getTag();

}

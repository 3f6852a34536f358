package app.epsilon;

/**
 * Adds nothing to Lazy. It is the type that getTagByName returns.
 */
public interface NbtTag extends Lazy {

}

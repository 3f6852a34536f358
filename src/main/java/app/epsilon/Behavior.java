package app.epsilon;

/**
 * What drives a Motion; Motion.isActive asks it first when there is one.
 */
public interface Behavior {
    boolean isActive();
}

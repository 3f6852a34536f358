package app.epsilon;

/**
 * A verdict on the reach to an entity: its id, the distance found and the check it is held to.
 */
public record ReachVerdict(int id, float reach, ReachCheck check) implements Verdict {
}

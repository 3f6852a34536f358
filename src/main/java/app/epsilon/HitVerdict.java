package app.epsilon;

import java.util.Set;

/**
 * A verdict on a hit on an entity, with the verdicts it is made of.
 */
public record HitVerdict(int id, Set<Verdict> verdicts) implements Verdict {
}

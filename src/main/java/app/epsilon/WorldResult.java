package app.epsilon;

import java.util.List;

/**
 * What a simulation world returns after MoveResolver.resolveAll: the steps emitted into it.
 */
public record WorldResult(List<BranchStep> steps) {
}

package app.epsilon;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * A chain of linked ids picked for aiming, together with the lower corner, the rotation and the
 * upper corner of the shape of the element the chain ends in.
 *
 * @param entityId the id we are aiming for
 * @param path the ids linked from the entity id, in order
 * @param startX x coordinate of the shape's lower corner
 * @param startY y coordinate of the shape's lower corner
 * @param startZ z coordinate of the shape's lower corner
 * @param yaw yaw of the shape's rotation
 * @param pitch pitch of the shape's rotation
 * @param endX x coordinate of the shape's upper corner
 * @param endY y coordinate of the shape's upper corner
 * @param endZ z coordinate of the shape's upper corner
 */
public record AimCandidate(int entityId, List<Integer> path, double startX, double startY, double startZ,
                           float yaw, float pitch, double endX, double endY, double endZ) {

  public AimCandidate {
    // Copying makes the path immutable, so later changes to the caller's list never reach this
    // candidate. A null path or a null id throws here.
    path = List.copyOf(path);
  }

  /**
   * Builds a candidate for the session's entity by following its links, reading the shape off the
   * element placed at the last id of the chain. Returns {@code null} if the chain is empty or that
   * element is not a {@link LeafElement}.
   *
   * @param session the aiming session to read the entity and links from
   */
  static AimCandidate fromTree(PredictionPlayer session) {
    var entityId = session.entityData.id;
    List<Integer> chain = new ArrayList<>(1);
    var next = session.worldState.linkGraph.parentOf(entityId);
    // Follows the links until no next id exists. The entity id itself is never part of the chain.
    while (next != null) {
      chain.add(next);
      next = session.worldState.linkGraph.parentOf(next);
    }

    // The length is reported before the empty check, so chains of zero length are counted too.
    if (session.tracker != null)
      session.tracker.trackLength(chain.size());
    if (chain.isEmpty()) return null;

    // only a leaf element carries a shape to read the corners and rotation from
    if (session.worldState.getItem(chain.getLast()) instanceof LeafElement leaf) {
      var lower = leaf.shape.lower();
      var upper = leaf.shape.upper();
      var rotation = leaf.shape.rotation();

      // The rotation's width and height become the yaw and pitch.
      return new AimCandidate(entityId,
              chain,
              lower.x(), lower.y(), lower.z(),
              rotation.width(), rotation.height(),
              upper.x(), upper.y(), upper.z());
    }

    return null;
  }

  /**
   * the last id in the chain
   */
  public int lastId() {
    // This throws on an empty path. fromTree only builds candidates whose chain holds at least one
    // id.
    return path.getLast();
  }

  /**
   * Checks whether the verdict, or for a hit verdict any of its nested verdicts, refers to our id
   * or an id in our chain.
   *
   * @param verdict the verdict to check against
   * @return whether the verdict refers to our id or the chain
   */
  public boolean matches(Verdict verdict) {
    return switch (verdict) {
      case BlockVerdict(BlockState state, int entityId, BlockVector pos) -> isRelevant(entityId);
      case ReachVerdict(int id, float reach, ReachCheck check) -> isRelevant(id);
      // Nested verdicts are checked recursively, and the check stops at the first match.
      case HitVerdict(int id, Set<Verdict> verdicts) -> {
        if (isRelevant(id) || verdicts.stream().anyMatch(this::matches))
          yield true;
        yield false;
      }
      default -> false;
    };
  }

  /**
   * Whether the branch still aims at this candidate: following its links gives the same chain
   * and shape.
   *
   * @param session the branch to check
   */
  boolean accepts(PredictionPlayer session) {
    return equals(fromTree(session));
  }

  /**
   * @param id the id of a verdict
   * @return true if the id is the current entity or part of its chain
   */
  private boolean isRelevant(int id) {
    return id == entityId || path.contains(id);
  }
}

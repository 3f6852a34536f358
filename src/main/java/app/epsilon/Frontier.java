package app.epsilon;

import java.util.List;
import java.util.Objects;

/**
 * A state of the frontier search: the path (slot kind) it follows, the number of steps taken and
 * the constraint cursor reached. A null cursor means no alternative is left: the frontier is
 * inconsistent. Equal frontiers carry equal hash values, as ObjectSet needs.
 */
final class Frontier implements Origin {
    final SlotKind path;
    final int depth;
    final Cursor3 cursor;
    final int hash;

    Frontier(SlotKind path, int depth, Cursor3 cursor) {
        this.path = Objects.requireNonNull(path);
        this.depth = depth;
        this.cursor = cursor;
        this.hash = Objects.hash(path, depth, cursor);
    }

    SlotKind path() {
        return path;
    }

    int depth() {
        return depth;
    }

    boolean isConsistent() {
        return cursor != null;
    }

    /**
     * The edge of one step: the cursor pinned at offset step of its level. A pin that leaves no
     * alternative leads outside the search's scope, to an inconsistent frontier.
     */
    List<FrontierEdge> successors(int step, StepCounter counter) {
        if (cursor == null) {
            return List.of();
        }
        Cursor3 pinned = cursor.seekTo(cursor.offset(step), counter);
        return List.of(new FrontierEdge(new Frontier(path, depth + 1, pinned), pinned == null ? path : null));
    }

    /**
     * What this frontier extends to within window: the part of its cursor inside the window, blocked
     * by the window when no part lies inside, and the part past the window's end as outside.
     */
    List<Extension> extensions(TimeWindow window, StepCounter counter) {
        if (cursor == null) {
            return List.of(new Extension(null, this, window, null));
        }
        Cursor3 inside = cursor.seek(window.start(), window.end(), counter);
        Cursor3 beyond = window.end() == Long.MAX_VALUE ? null : cursor.seek(window.end() + 1, Long.MAX_VALUE, counter);
        return List.of(new Extension(null, new Frontier(path, depth, inside), inside == null ? window : null,
                beyond == null ? null : new Frontier(path, depth, beyond)));
    }

    /**
     * True when this frontier holds every alternative of other on the same path and depth. An
     * inconsistent frontier holds none, so any frontier of its path and depth dominates it.
     */
    boolean dominates(Frontier other, StepCounter counter) {
        if (path != other.path || depth != other.depth) {
            return false;
        }
        if (other.cursor == null) {
            return true;
        }
        return cursor != null && cursor.source.covers(other.cursor.source, counter);
    }

    /**
     * The cost of turning this frontier's constraints into other's (see ConstraintSet.distance);
     * between a consistent and an inconsistent frontier it is unbounded.
     */
    int distanceTo(Frontier other) {
        if (cursor == null || other.cursor == null) {
            return cursor == other.cursor ? 0 : Integer.MAX_VALUE;
        }
        return cursor.source.distance(other.cursor.source);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Frontier f && hash == f.hash && path == f.path && depth == f.depth
                && Objects.equals(cursor, f.cursor);
    }

    @Override
    public int hashCode() {
        return hash;
    }
}

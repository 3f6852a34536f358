package app.epsilon;

import java.util.List;

/**
 * Maps a query and point to candidate bindings. Callers decide which of them count.
 */
interface HitFilter {
    List<Binding> run(MoveContext query, Vec3 hit);
}

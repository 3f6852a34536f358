/*
 * Holds an owner and a list of CellSnapshot entries keyed by Long; the list is stored as given,
 * not copied.
 */
package app.epsilon;

import java.util.List;

public final class WorldChunkSnapshot {
   final PersistentSparseVector owner;
   final List<Pair3<Long, CellSnapshot>> entries;

   WorldChunkSnapshot(PersistentSparseVector owner, List<Pair3<Long, CellSnapshot>> entries) {
      this.owner = owner;
      this.entries = entries;
   }
}

package app.epsilon;

import java.util.List;

/**
 * Groups a vector owner with its matrix entries; the list is stored as given.
 */
public final class WorldChunkSnapshot {
   final PersistentSparseVector owner;
   final List<Pair3<Long, Slot2>> entries;

   WorldChunkSnapshot(PersistentSparseVector owner, List<Pair3<Long, Slot2>> entries) {
      this.owner = owner;
      this.entries = entries;
   }
}

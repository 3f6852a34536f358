package app.epsilon;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * One chunk column of the client's world: its chunk coordinates, its sections from the bottom of
 * the world up, its heightmaps, its block entities and the shapes and block states kept for single
 * positions. Immutable: a change makes a new column.
 */
public final class ChunkColumn {
    /** Blocks along one side of a section. */
    private static final int SECTION_SHIFT = 4;
    private static final int LOCAL_MASK = 15;

    private final int x;
    private final int z;
    private final List<Scorer> sections;
    private final Map<Integer, Heightmap> heightmaps;
    private final Map<Long, BlockEntityData> blockEntities;
    private final Map<Long, ShapeFlags> shapes;
    private final Map<Long, Sample2> blockStates;
    private int hash;
    private boolean hashed;

    public ChunkColumn(final int x, final int z, final List<Scorer> sections,
                       final Map<Integer, Heightmap> heightmaps, final Map<Long, BlockEntityData> blockEntities) {
        this(x, z, sections, heightmaps, blockEntities, Map.of(), Map.of());
    }

    /** A column at the place of base with the given content; the copies are charged to stats. */
    public ChunkColumn(final ChunkColumn base, final List<Scorer> sections, final Map<Integer, Heightmap> heightmaps,
                       final Map<Long, BlockEntityData> blockEntities, final Map<Long, ShapeFlags> shapes,
                       final Map<Long, Sample2> blockStates, final StepCounter stats) {
        this(base.x, base.z, sections, heightmaps, blockEntities, shapes, blockStates);
        Budgets.charge(stats, sections.size() + heightmaps.size() + blockEntities.size() + shapes.size() + blockStates.size());
    }

    private ChunkColumn(final int x, final int z, final List<Scorer> sections, final Map<Integer, Heightmap> heightmaps,
                        final Map<Long, BlockEntityData> blockEntities, final Map<Long, ShapeFlags> shapes,
                        final Map<Long, Sample2> blockStates) {
        this.x = x;
        this.z = z;
        this.sections = List.copyOf(sections);
        this.heightmaps = Map.copyOf(heightmaps);
        this.blockEntities = Map.copyOf(blockEntities);
        this.shapes = Map.copyOf(shapes);
        this.blockStates = Map.copyOf(blockStates);
    }

    public int x() {
        return x;
    }

    public int z() {
        return z;
    }

    public int getOffsetX() {
        return x;
    }

    public int getOffsetY() {
        return z;
    }

    public List<Scorer> sections() {
        return sections;
    }

    public List<Scorer> getElements() {
        return sections;
    }

    public Map<Integer, Heightmap> heightmaps() {
        return heightmaps;
    }

    public Map<Long, BlockEntityData> blockEntities() {
        return blockEntities;
    }

    public Map<Long, ShapeFlags> shapes() {
        return shapes;
    }

    public Map<Long, Sample2> blockStates() {
        return blockStates;
    }

    // The section holding world height y, or null above or below the column.
    private Scorer sectionAt(final int y, final int originY) {
        final var index = y - originY >> SECTION_SHIFT;
        return index < 0 || index >= sections.size() ? null : sections.get(index);
    }

    /** The block state at a world position; 0 (air) outside the column's height. */
    public int sampleValue(final int x, final int y, final int z, final int originY) {
        final var section = sectionAt(y, originY);
        return section == null ? 0 : section.scoreLeft(x & LOCAL_MASK, y & LOCAL_MASK, z & LOCAL_MASK);
    }

    /**
     * The block state at a world position as WorldChunk.computeLight gives it to its readers (the
     * collisions' block index, the changed blocks of Checks); 0 (air) outside the column's height.
     */
    public int lightAt(final int x, final int y, final int z, final int originY) {
        return sampleValue(x, y, z, originY);
    }

    /**
     * This column with the block at a world position set to state, or this column when the position
     * lies outside its height. The changed cell reads state where its section's block states are
     * read (scoreLeft: WorldChunk.computeLight, which Collider and Checks read a block's state with,
     * and sampleValue) and in the section's answer to WorldChunk.overlaps (allowsMove).
     */
    public ChunkColumn withBlock(final int x, final int y, final int z, final int originY, final int state,
                                 final StepCounter stats) {
        final var index = y - originY >> SECTION_SHIFT;
        if (index < 0 || index >= sections.size()) return this;
        final var changed = new ArrayList<>(sections);
        changed.set(index, new ChangedCell(sections.get(index), x & LOCAL_MASK, y & LOCAL_MASK, z & LOCAL_MASK, state));
        return new ChunkColumn(this, changed, heightmaps, blockEntities, shapes, blockStates, stats);
    }

    // A section with one cell set to a new state; every other cell and hook reads the section.
    private record ChangedCell(Scorer base, int x, int y, int z, int state) implements Scorer {
        @Override
        public int scoreLeft(final int x, final int y, final int z) {
            return x == this.x && y == this.y && z == this.z ? state : base.scoreLeft(x, y, z);
        }

        @Override
        public int scoreRight(final int x, final int y, final int z) {
            return x == this.x && y == this.y && z == this.z ? state : base.scoreRight(x, y, z);
        }

        @Override
        public boolean allowsMove(final BlockStateLookup place, final int direction, final int axis, final int step,
                                  final int offset, final int dy, final int dz, final int baseY,
                                  final StepCounter counters) {
            return anyFlagged(this, place, direction, axis, step, offset, dy, dz, baseY);
        }

        @Override
        public boolean allowsEvent(final ChunkContext chunk) {
            return base.allowsEvent(chunk);
        }

        @Override
        public int defaultOrder(final BlockStateLookup place) {
            return base.defaultOrder(place);
        }

        @Override
        public boolean isEnabled() {
            return base.isEnabled();
        }
    }

    /**
     * What a section answers WorldChunk.overlaps (Scorer.allowsMove, with the local box from x0 to
     * x1, y0 to y1 and z0 to z1, all inclusive): whether a block in the box has the flag in the
     * block-state table. WorldChunk takes true for a block met (HIT), and CollisionResolver for a
     * collision with one.
     */
    static boolean anyFlagged(final Scorer section, final BlockStateLookup table, final int flag, final int x0, final int x1,
                              final int y0, final int y1, final int z0, final int z1) {
        for (var y = y0; y <= y1; y++) {
            for (var z = z0; z <= z1; z++) {
                for (var x = x0; x <= x1; x++) {
                    if (table.hasFlag(section.scoreLeft(x, y, z), flag)) return true;
                }
            }
        }
        return false;
    }

    /** Whether a section from index from to index to (both inclusive) holds what context asks for. */
    public boolean hasMatch(final ChunkContext context, final ShapeBindings bindings, final int from, final int to,
                            final StepCounter stats) {
        for (var i = Math.max(0, from); i <= to && i < sections.size(); i++) {
            if (stats != null) stats.countStep();
            if (bindings.matches(sections.get(i), context)) return true;
        }
        return false;
    }

    /** The content hash, charged once per column for its sections. */
    public int computeHash(final StepCounter counter) {
        if (!hashed) {
            Budgets.charge(counter, sections.size());
            hash = Objects.hash(x, z, sections, heightmaps, blockEntities, shapes, blockStates);
            hashed = true;
        }
        return hash;
    }

    @Override
    public boolean equals(final Object o) {
        return o == this || o instanceof ChunkColumn other
            && x == other.x && z == other.z
            && computeHash(null) == other.computeHash(null)
            && sections.equals(other.sections)
            && heightmaps.equals(other.heightmaps)
            && blockEntities.equals(other.blockEntities)
            && shapes.equals(other.shapes)
            && blockStates.equals(other.blockStates);
    }

    @Override
    public int hashCode() {
        return computeHash(null);
    }
}

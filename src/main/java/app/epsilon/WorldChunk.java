package app.epsilon;

import com.github.retrooper.packetevents.manager.server.ServerVersion;
import com.github.retrooper.packetevents.netty.buffer.ByteBufHelper;
import com.github.retrooper.packetevents.netty.buffer.UnpooledByteBufAllocationHelper;
import com.github.retrooper.packetevents.protocol.world.blockentity.BlockEntityTypes;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;

import lombok.Generated;

public final class WorldChunk {

    private int originX;
    private int originZ;
    private ItemStats chunkInfo;
    private NbtHolder attachment;
    public SmoothCursor lightData;
    public CounterBank lightUpdater;
    public long timestamp;
    public Set<String> tags = Set.of(defaultTag());
    public float temperature;
    public float humidity;
    public String biomeName = defaultBiomeName();
    public boolean isDirty;
    public int skyLight = defaultSkyLight();
    private float timeScale = defaultTimeScale();
    private long tickInterval = defaultTickInterval();
    private boolean paused;
    private int countdown;
    private boolean active = true;
    private int age = defaultAge();
    List<Pair3<Long, CellSnapshot>> entries = List.of();

    PersistentSparseVector storage = EMPTY_STORAGE;
    int radius = paddedRadius(0);
    int centerX;
    int centerZ;
    private transient MatchCriteria snapshotCache;
    private transient ListArray searchIndex;
    private transient boolean hashLocked;

    private PositionSet worldAccess;

    // The block column (x, z) flagged for the digging checks; no block column lies at the lowest int.
    IntPair hasFlagged = new IntPair(Integer.MIN_VALUE, Integer.MIN_VALUE);

    public static final int SECTION_COUNT_KEY = sectionCountKey();
    private static final String MAX_LIGHT_KEY = maxLightKey();
    public static final int SECONDARY_KEY = secondaryKey();
    static final int BLOCK_TYPE_COUNT = ChunkContext.values().length;

    public WorldChunk() {
        this(new SmoothCursor(), new CounterBank());
    }

    private WorldChunk(final SmoothCursor lightData, final CounterBank lightUpdater) {
        this.lightData = lightData;
        this.lightUpdater = lightUpdater;
    }

    public void apply(final Block token) {
        applyUpdate(token, ChunkListener.NO_OP, null);
    }

    public void applyUpdate(final Block token, final ChunkListener listener, final StepCounter stats) {
        switch (token) {
            case ItemStats info -> {
                originX = info.damage();
                originZ = info.height() >> chunkShift();
                chunkInfo = info;
                attachment = null;

                final var maxRadius = info.count();
                radius = Math.max(minRadius(), maxRadius) + defaultSkyLight();
                storage = new PersistentSparseVector(storageSize(radius));
                entries = List.of();
                snapshotCache = null;
                centerX = 0;
                centerZ = 0;
                lightData = new SmoothCursor();
                timestamp = initialTimestamp();
                timeScale = defaultTimeScale();
                tickInterval = defaultTickInterval();
                paused = false;
                countdown = 0;
                active = true;
                age = defaultAge();
                temperature = minTemperature();
                humidity = minHumidity();
            }

            case NameTag nameTag -> biomeName = nameTag.name();

            case BlockChange region -> throw new IllegalArgumentException(constantRegionMessage());
            case ByteBlob blob -> throw new IllegalArgumentException(byteBlobMessage());

            case BlockActionEvent span -> throw new IllegalArgumentException(spanMessage());

            case BlockEntityUpdate probe -> throw new IllegalArgumentException(probeMessage());

            case BlockChangeAck group -> throw new IllegalArgumentException(groupMessage());

            case ChunkUnload pair -> {
                final var cx = pair.x();
                final var cz = pair.y();
                if (getSection(cx, cz) == null) break;

                storage = storage.set(moduloIndex(cx, cz, radius * sideFactor() + 1), null, stats);
                listener.onExit(cx, cz, stats);
            }

            case ChunkLoad r -> applyRegion(r, listener, stats);

            case Count count -> resize(count.value(), stats);

            case IntValue skyval -> this.skyLight = skyval.level();

            case ViewCenter center -> {
                this.centerX = center.first();
                this.centerZ = center.second();
            }

            case BorderUpdate v -> lightData.apply(v.inner());

            case MapEntry e -> {
                timestamp = e.version();
                lightUpdater.advanceAndMerge(timestamp, (Map) e.map());
            }

            case FlaggedFloat rf -> {
                if (chunkInfo != null) {
                    timeScale = Math.max(rf.scale(), minTimeScale());
                    tickInterval = (long) (tickNumerator() / timeScale);
                    paused = rf.enabled();
                }
            }

            case CountValue cd -> {
                if (chunkInfo != null) countdown = cd.total();
            }

            case TagSet ts -> tags = ts.tags();

            case FloatValue threshold -> temperature = MathHelper.clamp(threshold.amount(), minTemperature(), maxTemperature());

            case FloatHolder floatHolder -> humidity = MathHelper.clamp(floatHolder.ratio(), minHumidity(), maxHumidity());
        }
    }

    public int getOriginX() {
        return originX;
    }

    public ItemStats getChunkInfo() {
        return chunkInfo;
    }

    public void applyWithAttachment(final ItemStats info, final NbtHolder attachment) {
        apply(info);
        this.attachment = attachment;
    }

    public NbtHolder getAttachment() {
        return attachment;
    }

    public int getHeight() {
        return originZ << columnShift();
    }

    public float getTimeScale() {
        return timeScale;
    }

    public float getScaledSpeed() {
        return toFactor(timeScale);
    }

    public static float toFactor(final float timeScale) {
        return timeScale > baseTimeScale()
            ? timeScale / baseTimeScale()
            : minTimeScale();
    }

    public long getTickInterval() {
        return tickInterval;
    }

    public boolean isPaused() {
        return paused;
    }

    public int getCountdown() {
        return countdown;
    }

    public boolean isActive() {
        return active;
    }

    public void tick() {
        active = !paused || countdown > 0;

        if (countdown > 0) countdown--;

        age = active
            ? Math.min(age + 1, maxAge())
            : 0;
    }

    /** Ends a simulated tick of the world: the tick rate counts down (tick), then the border moves on (flush). */
    public void settle() {
        tick();
        flush();
    }

    /** What bounds a move beyond the blocks: the world border. */
    public SmoothCursor collisionMask() {
        return lightData;
    }

    public boolean isFresh() {
        return age <= freshAge();
    }

    public void flush() {
        if (chunkInfo == null || !active) return;

        lightData.advance();

        lightUpdater.advance(timestamp += timestampStep());
    }

    public ShapeFlags getCell(final long packedIndex) {
        PositionSet.throwIfContains(worldAccess,
            unpackX(packedIndex), unpackY(packedIndex), unpackZ(packedIndex)
        );

        final var sec = getSection(unpackX(packedIndex) >> chunkShift(), unpackZ(packedIndex) >> cellShift());
        return sec == null ? null : sec.shapes().get(packedIndex);
    }

    public Sample2 getBlockState(final long packedIndex) {
        PositionSet.throwIfContains(worldAccess,
            unpackX(packedIndex), unpackY(packedIndex), unpackZ(packedIndex)
        );

        final var sec = getSection(unpackX(packedIndex) >> sectionShift(), unpackZ(packedIndex) >> columnShift());
        return sec == null ? null : sec.blockStates().get(packedIndex);
    }

    public void addEntry(final long key, final StepCounter stats) {
        final var before = entries.size();
        if (stats != null) stats.countEntries(before);

        final var pair = new Pair3<Long, CellSnapshot>(key, null);
        final var out = new ArrayList<>(entries);
        out.remove(pair);
        out.add(pair);

        entries = List.copyOf(out);
    }

    public List<Pair3<Long, CellSnapshot>> collectEntries(final StepCounter stats) {
        if (!active || entries.isEmpty()) {
            snapshotCache = null;
            return List.of();
        }

        if (worldAccess == null && snapshotCache != null && snapshotCache.matches(this)) {
            return snapshotCache.properties();
        }

        final var full = entries.size();
        if (stats != null) stats.countEntries(full);

        final var keep = new ArrayList<Pair3<Long, CellSnapshot>>(entries.size());
        final var rendered = new ArrayList<Pair3<Long, CellSnapshot>>();

        for (final var pair : entries) {
            if (pair.slot() != null) {
                if (!pair.slot().isActive()) continue;

                keep.add(pair);
                rendered.add(pair);
                continue;
            }

            final long key = pair.key();
            PositionSet.throwIfContains(worldAccess, unpackX(key), unpackY(key), unpackZ(key));

            final var sec = getSection(unpackX(key) >> columnShift(), unpackZ(key) >> chunkShift());
            if (sec == null) continue;

            final var block = sec.blockStates().get(key);
            final var nbt = sec.blockEntities().get(key);

            final var shouldKeep = block != null || nbt != null && nbt.name().equals(keptEntityType());

            if (!shouldKeep) continue;

            keep.add(pair);

            final var shape = sec.shapes().get(key);
            final var shouldRender = block != null || shape != null && shape.isOpen();

            if (shouldRender) rendered.add(pair);
        }

        if (keep.size() != entries.size()) entries = List.copyOf(keep);

        final var full2 = List.copyOf(rendered);

        snapshotCache = entries.isEmpty()
            ? null
            : new MatchCriteria(storage, centerX, centerZ, radius, entries, full2);

        return full2;
    }

    public WorldChunkSnapshot snapshot() {
        return new WorldChunkSnapshot(storage, entries);
    }

    public WorldChunk fromSnapshot(final WorldChunkSnapshot bundle) {
        final var copy = copy();
        copy.storage = bundle.owner;
        copy.entries = bundle.entries;

        return copy;
    }

    public void replaceEntry(final Pair3<Long, CellSnapshot> key, final CellSnapshot replacement,
                             final StepCounter stats) {
        final var before = entries.size();
        if (stats != null) stats.countEntries(before);

        final var out = new ArrayList<>(entries);
        final var index = out.indexOf(key);
        if (index < 0) return;

        if (replacement != null && replacement.isActive()) {
            out.set(index, new Pair3<>(key.key(), replacement));
        } else {
            out.remove(index);
        }

        entries = List.copyOf(out);
    }

    public int getLight(final int x, final int y, final int z) {
        PositionSet.throwIfContains(worldAccess, x, y, z);
        return computeLight(x, y, z);
    }

    public int computeLight(final int x, final int y, final int z) {
        final var sec = getSection(x >> cellShift(), z >> sectionShift());
        return sec == null ? missingLight() : sec.lightAt(x, y, z, originX);
    }

    /**
     * A copy of this world with the block at a position set to state, read back by computeLight; a
     * position in no loaded column is not written (the copy equals this world).
     */
    public WorldChunk withBlock(final int x, final int y, final int z, final int state, final StepCounter stats) {
        final var copy = copy();
        final var sec = getSection(x >> cellShift(), z >> sectionShift());
        if (sec != null) copy.setSectionWith(sec.withBlock(x, y, z, originX, state, stats), stats);
        return copy;
    }

    /**
     * A copy of this world with a block entity's data at a position, kept by its column and tracked
     * as an entry like the block entities of a chunk; a position in no loaded column is not written.
     */
    public WorldChunk withBlockEntity(final int x, final int y, final int z, final BlockEntityData data,
                                      final StepCounter stats) {
        final var copy = copy();
        final var sec = getSection(x >> cellShift(), z >> sectionShift());
        if (sec == null) return copy;
        final var key = packLocal(x, y, z);
        final var blockEntities = new HashMap<>(sec.blockEntities());
        blockEntities.put(key, data);
        copy.setSectionWith(new ChunkColumn(sec, sec.sections(), sec.heightmaps(), blockEntities, sec.shapes(),
                sec.blockStates(), stats), stats);
        copy.addEntry(key, stats);
        return copy;
    }

    public PositionSet getWorldAccess() {
        return worldAccess;
    }

    public void setWorldAccess(final PositionSet worldAccess) {
        this.worldAccess = worldAccess;
    }

    public int getBlockId(final int x, final int y, final int z) {
        final var sec = getSection(x >> blockShift(), z >> gridShift());

        if (sec == null) return missingBlock();

        final var y2 = Math.clamp(y, originX >> minRadius(), originX + getHeight() - 1 >> blockShift());

        final var chunk = sec.sections().get((y2 << gridShift()) - originX >> chunkShift());

        return chunk.scoreLeft(x & localXMask(), y2 & defaultSkyLight(), z & localZMask());
    }

    public void resetCell(final int x, final int z) {
        if (getSection(x, z) == null) return;

        storage = storage.set(moduloIndex(x, z, radius * minRadius() + 1), null, null);
        ChunkListener.NO_OP.onExit(x, z, null);
    }

    public void setSection(final ChunkColumn region) {
        setSectionWith(region, null);
    }

    public void setSectionWith(final ChunkColumn region, final StepCounter stats) {
        if (getSection(region.x(), region.z()) != null) {
            storage = storage.set(moduloIndex(region.x(), region.z(), radius * gridShift() + 1), region, stats);
        }
    }

    private void applyRegion(final ChunkLoad r,
                             final ChunkListener listener, final StepCounter stats) {
        final var cx = r.index();
        final var cz = r.count();

        if (!(Math.abs(cx - centerX) <= radius && Math.abs(cz - centerZ) <= radius)) return;

        var region = r.owner();

        // column currently occupying the slot, possibly one that is about to be evicted
        final var oldColumn = storage.get(moduloIndex(r.index(), r.count(), radius * blockShift() + 1));

        final var old = getSection(r.index(), r.count());
        if (old != null) {
            final var both = new HashMap<>(old.heightmaps());
            both.putAll(region.heightmaps());
            region = new ChunkColumn(region, region.sections(), both, region.blockEntities(), Map.of(), Map.of(), stats);
        }

        storage = storage.set(moduloIndex(r.index(), r.count(), radius * blockShift() + 1), region, stats);

        addRegionEntries(r, stats);

        if (old == null && oldColumn != null) listener.onExit(oldColumn.x(), oldColumn.z(), stats);
        listener.onEnter(r.index(), r.count(), stats);
    }

    private void addRegionEntries(final ChunkLoad r, final StepCounter stats) {
        if (r.items().isEmpty() && !hasEntryAt(r.index(), r.count(), stats)) return;

        final var full = entries.size() + r.items().size();
        if (stats != null) stats.countEntries(full);

        final var result = new ArrayList<Pair3<Long, CellSnapshot>>(entries.size() + r.items().size());

        for (final var pair : entries) {
            final long k = pair.key();
            if (pair.slot() == null
                && unpackX(k) >> cellShift() == r.index()
                && unpackZ(k) >> chunkShift() == r.count()
            ) continue;

            result.add(pair);
        }

        for (final var key : r.items()) result.add(new Pair3<>((Long) key, null));
        entries = List.copyOf(result);
    }

    private boolean hasEntryAt(final int chunkX, final int chunkZ, final StepCounter stats) {
        if (entries.isEmpty()) return false;

        // sorted chunk keys of the unresolved entries, rebuilt whenever the entry list changes
        var idx = searchIndex;
        if (idx == null || idx.items() != entries) {
            final var full = entries.size();
            if (stats != null) stats.countEntries(full);

            final var encoded = new long[entries.size()];
            var p = 0;

            for (final var pair : entries) {
                if (pair.slot() != null) continue;

                final long k = pair.key();
                final var cx = unpackX(k) >> sectionShift();
                final var cz = unpackZ(k) >> columnShift();

                encoded[p++] = (long) cz << highBitsShift() | cx & lowBitsMask();
            }

            final var trimmed = Arrays.copyOf(encoded, p);
            Arrays.sort(trimmed);

            searchIndex = idx = new ListArray(entries, trimmed);
        }

        return Arrays.binarySearch(idx.keys(),
            (long) chunkZ << highBitsShift() | chunkX & lowBitsMask()
            ) >= 0;
    }

    public static ChunkLoad parseRegion(final byte[] data,
                                     final ByteInput input,
                                     final int height,
                                     final SectionReader access
    ) {
        final var version = input.version();

        final var sectionCount = height >> sectionShift();
        if (sectionCount == 0) throw new IllegalArgumentException(noSectionsMessage());

        final var buf = UnpooledByteBufAllocationHelper.copiedBuffer(data);

        try {
            final var w = PacketWrapper.createUniversalPacketWrapper(buf, version);

            w.readVarInt();

            final var cx = w.readInt();
            final var cz = w.readInt();
            final var heightmaps = new HashMap<Integer, Heightmap>();
            final var heightmapCount = w.readVarInt();
            for (var i = 0; i < heightmapCount; i++) {
                heightmaps.put(w.readVarInt(), new Heightmap(
                    w.readLongArray()
                ));
            }

            final var sections = access.readSections(w.readByteArray(), sectionCount);
            final var extras = new HashMap<Long, BlockEntityData>();
            final var tracked = new ArrayList<Long>();
            final var beCount = w.readVarInt();

            for (var i = 0; i < beCount; i++) {
                final var lx = w.readUnsignedByte();
                final var y = w.readShort();
                final var typeId = BlockEntityTypes.getById(version.toClientVersion(), w.readVarInt());
                final var kind = typeId.getName().toString();
                final int start;
                final int end;

                start = ByteBufHelper.readerIndex(buf);
                w.readNBT();
                end = ByteBufHelper.readerIndex(buf);

                final var nbt = new byte[end - start];
                ByteBufHelper.getBytes(buf, start, nbt);


                final var key = packLocal(
                    (cx << chunkShift()) + (lx >> cellShift()),
                    y,
                    (cz << sectionShift()) + (lx & localMax())
                );

                extras.put(key, new BlockEntityData(kind, nbt));
                if (kind.equals(trackedEntityType())) tracked.add(key);
            }

            return new ChunkLoad(cx, cz, new ChunkColumn(cx, cz, sections, heightmaps, extras), tracked);
        } finally {
            ByteBufHelper.release(buf);
        }
    }

    public static BlockEntityUpdate parseBlockEntity(final byte[] beData,
                                         final ServerVersion version) {
        final var buf = UnpooledByteBufAllocationHelper.wrappedBuffer(beData);

        try {
            final var w = PacketWrapper.createUniversalPacketWrapper(buf, version);

            w.readVarInt();

            final var pos = w.readLong();
            final var typeId = BlockEntityTypes.getById(version.toClientVersion(), w.readVarInt());
            final var type = typeId.getName().toString();

            return new BlockEntityUpdate(
                (int) (pos >> positionXShift()),
                (int) (pos << positionYShift() >> positionYRestore()),
                (int) (pos << positionZShift() >> positionXShift()),
                new BlockEntityData(type, readNbtBytes(w, buf))
            );
        } finally {
            ByteBufHelper.release(buf);
        }
    }

    public static List<ByteBlob> parseEntities(final byte[] data,
                                                 final ServerVersion version) {
        final var buf = UnpooledByteBufAllocationHelper.wrappedBuffer(data);

        try {
            final var w = PacketWrapper.createUniversalPacketWrapper(buf, version);

            w.readVarInt();

            final var count = w.readVarInt();
            final var list = new ArrayList<ByteBlob>();

            for (var i = 0; i < count; i++) {
                final var key = w.readLong();
                final var ex = (int) key;
                final var ez = (int) (key >> upperHalfShift());
                final var nbt = w.readByteArray();

                list.add(new ByteBlob(ex, ez, nbt));
            }

            return List.copyOf(list);
        } finally {
            ByteBufHelper.release(buf);
        }
    }

    private static byte[] readNbtBytes(final PacketWrapper w, final Object buf) {
        final var startIndex = ByteBufHelper.readerIndex(buf);
        w.readNBT();

        final var nbtBytes = new byte[ByteBufHelper.readerIndex(buf) - startIndex];
        ByteBufHelper.getBytes(buf, startIndex, nbtBytes);
        return nbtBytes;
    }

    public WorldChunk copy() {
        final var copy = new WorldChunk(lightData.copy(), lightUpdater.copy());
        copy.storage = storage;
        copy.originX = originX;
        copy.originZ = originZ;
        copy.radius = radius;
        copy.centerX = centerX;
        copy.centerZ = centerZ;
        copy.chunkInfo = chunkInfo;
        copy.attachment = attachment;
        copy.timestamp = timestamp;
        copy.tags = tags;
        copy.temperature = temperature;
        copy.humidity = humidity;
        copy.biomeName = biomeName;
        copy.isDirty = isDirty;
        copy.skyLight = skyLight;
        copy.timeScale = timeScale;
        copy.tickInterval = tickInterval;
        copy.paused = paused;
        copy.countdown = countdown;
        copy.active = active;
        copy.age = age;
        copy.entries = entries;
        copy.snapshotCache = snapshotCache;
        copy.searchIndex = searchIndex;
        copy.worldAccess = worldAccess;
        copy.hasFlagged = hasFlagged;

        return copy;
    }

    public boolean matches(final WorldChunk other, final StepCounter stats) {
        unlockHash();
        other.unlockHash();

        final boolean chunkEquals = equals(other);
        if (stats == null) return chunkEquals;

        stats.recordDifference(compareStorage(other));
        return chunkEquals;
    }

    public ChunkColumn getSection(final int sectionX, final int sectionZ) {
        if (!(Math.abs(sectionX - centerX) <= radius && Math.abs(sectionZ - centerZ) <= radius)) return null;

        final var section = storage.get(moduloIndex(sectionX, sectionZ, radius * sideFactor() + 1));

        return section != null && section.x() == sectionX && section.z() == sectionZ
            ? section : null;
    }

    public boolean overlaps(final BlockStateLookup adapter, final int value, final int minX, final int maxX,
                            final int minY, final int maxY, final int minZ, final int maxZ,
                            final StepCounter stats) {
        if (worldAccess != null && worldAccess.containsInRange(minX, maxX, minY, maxY, minZ, maxZ)) return true;

        for (var cz = minZ >> chunkShift(); cz <= maxZ >> cellShift(); cz++) {
            for (var cx = minX >> columnShift(); cx <= maxX >> sectionShift(); cx++) {
                if (stats != null) stats.countStep();

                final var sec = getSection(cx, cz);
                if (sec == null) continue;

                if (overlapsIn(sec.sections(), originX, adapter, value, cx, cz, minX, maxX, minY, maxY, minZ, maxZ, stats)) return true;
            }
        }

        return false;
    }

    public CollisionResult collidesWith(final BlockStateLookup adapter, final int value, final int innerValue,
                            final int minX, final int maxX, final int minY, final int maxY,
                            final int minZ, final int maxZ, final StepCounter stats) {
        if (worldAccess != null
            && worldAccess.containsInRange(minX, maxX, minY, maxY, minZ, maxZ)
        ) return CollisionResult.HIT;

        var underground = false;

        for (var cz = minZ >> chunkShift(); cz <= maxZ >> cellShift(); cz++) {
            for (var cx = minX >> columnShift(); cx <= maxX >> sectionShift(); cx++) {
                if (stats != null) stats.countStep();

                final var sec = getSection(cx, cz);

                if (sec == null) continue;

                final var sections = sec.sections();

                if (overlapsIn(sections, originX, adapter, value, cx, cz,
                    minX, maxX, minY, maxY, minZ, maxZ, stats)) return CollisionResult.HIT;

                // the box shrunk by one block on each side, checked only for columns fully inside it
                if (!underground
                    && cx >= minX + 1 >> sectionShift()
                    && cx <= maxX - 1 >> columnShift()
                    && cz >= minZ + 1 >> chunkShift()
                    && cz <= maxZ - 1 >> cellShift()
                ) {
                    underground = overlapsIn(sections, originX, adapter, innerValue, cx, cz,
                        minX + 1, maxX - 1, minY + 1, maxY - 1, minZ + 1,
                        maxZ - 1, stats);
                }
            }
        }

        return underground ? CollisionResult.INNER : CollisionResult.CLEAR;
    }

    private static boolean overlapsIn(final List<Scorer> sections, final int originX,
                                      final BlockStateLookup adapter, final int value, final int cx,
                                      final int cz, final int minX, final int maxX, final int minY,
                                      final int maxY, final int minZ, final int maxZ,
                                      final StepCounter stats) {
        final var lx0 = Math.max(minX - (cx << sectionShift()), 0);
        final var lx1 = Math.min(maxX - (cx << columnShift()), localXMax());
        final var lz0 = Math.max(minZ - (cz << cellShift()), 0);
        final var lz1 = Math.min(maxZ - (cz << sectionShift()), localMax());

        final var by1 = Math.min(sections.size() - 1, maxY - originX >> chunkShift());
        final var lastSegmentY = Math.max(0, minY - originX >> cellShift());

        for (var sy = lastSegmentY; sy <= by1; sy++) {
            if (stats != null) stats.countStep();

            final var segmentY = originX + (sy << sectionShift());
            if (sections.get(sy).allowsMove(adapter, value,
                lx0, lx1,
                Math.max(minY - segmentY, 0), Math.min(maxY - segmentY, localMax()),
                lz0, lz1,
                stats
            )) {
                return true;
            }
        }

        return false;
    }

    public boolean intersectsShape(final ChunkContext context, final int minX, final int maxX,
                                   final int minY, final int maxY, final int minZ, final int maxZ,
                                   final StepCounter stats) {
        if (chunkInfo != null && chunkInfo.bright()) return true;
        if (worldAccess != null && worldAccess.containsInRange(minX, maxX, minY, maxY, minZ, maxZ)) return true;

        final var bindings = ShapeBindings.create();

        final var lastSegmentY = Math.max(0, minY - originX >> sectionShift());

        for (var cz = minZ >> columnShift(); cz <= maxZ >> chunkShift(); cz++) {
            for (var cx = minX >> cellShift(); cx <= maxX >> chunkShift(); cx++) {
                if (stats != null) stats.countStep();

                final var sec = getSection(cx, cz);
                if (sec == null) continue;

                if (sec.hasMatch(context, bindings, lastSegmentY,
                    Math.min(sec.sections().size() - 1, maxY - originX >> columnShift()), stats)) {
                    return true;
                }
            }
        }

        return false;
    }

    private void resize(final int requestedHorizontalRadius, final StepCounter stats) {
        final int newRadius = Math.max(blockShift(), requestedHorizontalRadius) + localZMask();
        if (radius == newRadius) return;

        addBlockCount2(newRadius, stats);

        final var side = newRadius * minRadius() + 1;
        final var grown = new ChunkColumn[side * side];

        radius = newRadius;

        for (var i = 0; i < storage.size(); i++) {
            final var region = storage.get(i);
            if (region == null) continue;

            final boolean withinRadius = Math.abs(region.x() - centerX) <= radius && Math.abs(region.z() - centerZ) <= radius;

            if (withinRadius) grown[moduloIndex(region.x(), region.z(), radius * blockShift() + 1)] = region;
        }

        storage = new PersistentSparseVector(grown, stats);
    }

    private void addBlockCount2(final int newHorizontalRadius, final StepCounter stats) {
        if (entries.isEmpty()) return;

        final var before = entries.size();
        if (stats != null) stats.countEntries(before);

        final var kept = new ArrayList<Pair3<Long, CellSnapshot>>(entries.size());

        for (final var pair : entries) {
            final ChunkColumn column;
            if (pair.slot() == null) {
                final long key = pair.key();
                column = getSection(unpackX(key) >> sectionShift(), unpackZ(key) >> columnShift());
            } else {
                column = null;
            }
            // entries whose column falls outside the new radius keep a snapshot of their cell
            if (column != null && !(
                Math.abs(column.x() - centerX) <= newHorizontalRadius
                && Math.abs(column.z() - centerZ) <= newHorizontalRadius
            )) {
                final long k = pair.key();
                PositionSet.throwIfContains(worldAccess, unpackX(k), unpackY(k), unpackZ(k));

                final var x = unpackX(k);
                final var y = unpackY(k);
                final var z = unpackZ(k);

                final var snapshot = new CellSnapshot(
                    column.lightAt(x, y, z, originX),
                    column.blockEntities().get(k),
                        column.shapes().get(k),
                        column.blockStates().get(k)
                );

                if (snapshot.isActive()) kept.add(new Pair3<>(k, snapshot));
            } else {
                kept.add(pair);
            }
        }

        entries = List.copyOf(kept);
    }

    public int compareStorage(final WorldChunk other) {
        return other != this && (hashLocked || other.hashLocked)
            ? storage.countChanges(other.storage)
            : 0;
    }

    private static final PersistentSparseVector EMPTY_STORAGE = new PersistentSparseVector(storageSize(paddedRadius(0)));

    private static int storageSize(final int horizontalRadius) {
        final var side = horizontalRadius * sideFactor() + 1;
        return side * side;
    }

    private static int paddedRadius(final int horizontalRadius) {
        return Math.max(minRadius(), horizontalRadius) + defaultSkyLight();
    }

    private static int moduloIndex(final int sectionX, final int sectionZ, final int side) {
        final var mx = Math.floorMod(sectionX, side);
        final var mz = Math.floorMod(sectionZ, side);
        return mz * side + mx;
    }

    public static long packLocal(final int x, final int y, final int z) {
        return (x & packXMask()) << packXShift()
            | (z & packZMask()) << packZShift()
            | y & packYMask();
    }

    public static int unpackX(final long packed) {
        return (int) (packed >> packXShift());
    }

    public static int unpackY(final long packed) {
        return (int) (packed << packYShift() >> positionYShift());
    }

    public static int unpackZ(final long packed) {
        return (int) (packed << packZLeftShift() >> packXShift());
    }

    public void unlockHash() {
        this.hashLocked = false;
    }

    public int storageHashCode() {
        return storage.hashCode();
    }

    @Override
    @Generated
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof WorldChunk other)) return false;
        if (originX != other.originX) return false;
        if (originZ != other.originZ) return false;
        if (radius != other.radius) return false;
        if (centerX != other.centerX) return false;
        if (centerZ != other.centerZ) return false;
        if (timestamp != other.timestamp) return false;
        if (Float.compare(temperature, other.temperature) != 0) return false;
        if (Float.compare(humidity, other.humidity) != 0) return false;
        if (isDirty != other.isDirty) return false;
        if (skyLight != other.skyLight) return false;
        if (Float.compare(timeScale, other.timeScale) != 0) return false;
        if (tickInterval != other.tickInterval) return false;
        if (paused != other.paused) return false;
        if (countdown != other.countdown) return false;
        if (active != other.active) return false;
        if (age != other.age) return false;

        // reading the storage for comparison locks both chunks
        this.hashLocked = true;
        final var thisStorage = this.storage;
        other.hashLocked = true;
        final var otherStorage = other.storage;
        if (thisStorage == null ? otherStorage != null : !thisStorage.equals(otherStorage)) return false;

        if (chunkInfo == null ? other.chunkInfo != null : !chunkInfo.equals(other.chunkInfo)) return false;
        if (attachment == null ? other.attachment != null : !attachment.equals(other.attachment)) return false;
        if (lightData == null ? other.lightData != null : !lightData.equals(other.lightData)) return false;
        if (lightUpdater == null ? other.lightUpdater != null : !lightUpdater.equals(other.lightUpdater)) return false;
        if (tags == null ? other.tags != null : !tags.equals(other.tags)) return false;
        if (biomeName == null ? other.biomeName != null : !biomeName.equals(other.biomeName)) return false;
        if (entries == null ? other.entries != null : !entries.equals(other.entries)) return false;
        return true;
    }

    @Override
    @Generated
    public int hashCode() {
        hashPrime();
        int result = 1;
        result = result * hashFactor() + originX;
        result = result * hashMultiplier() + originZ;
        result = result * hashScale() + radius;
        result = result * hashPrime() + centerX;
        result = result * hashFactor() + centerZ;
        result = result * hashMultiplier() + (int) (timestamp >>> hashLongShift() ^ timestamp);
        result = result * hashPrime() + Float.floatToIntBits(temperature);
        result = result * hashFactor() + Float.floatToIntBits(humidity);
        result = result * hashMultiplier() + (isDirty ? hashTrue() : hashDirtyFalse());
        result = result * hashMultiplier() + skyLight;
        result = result * hashScale() + Float.floatToIntBits(timeScale);
        result = result * hashPrime() + (int) (tickInterval >>> upperHalfShift() ^ tickInterval);
        result = result * hashMultiplier() + (paused ? hashTrue() : hashFalse());
        result = result * hashScale() + countdown;
        result = result * hashPrime() + (active ? hashActiveTrue() : hashFalse());
        result = result * hashFactor() + age;

        // reading the storage for hashing locks this chunk
        this.hashLocked = true;
        final var thisStorage = this.storage;
        result = result * hashFactor() + (thisStorage == null ? hashNull() : thisStorage.hashCode());
        result = result * hashPrime() + (chunkInfo == null ? hashNullState() : chunkInfo.hashCode());
        result = result * hashPrime() + (attachment == null ? hashNull() : attachment.hashCode());
        result = result * hashPrime() + (lightData == null ? hashNullLight() : lightData.hashCode());
        result = result * hashFactor() + (lightUpdater == null ? hashNullState() : lightUpdater.hashCode());
        result = result * hashFactor() + (tags == null ? hashNullLight() : tags.hashCode());
        result = result * hashPrime() + (biomeName == null ? hashNull() : biomeName.hashCode());
        return result * hashMultiplier() + (entries == null ? hashNullEntries() : entries.hashCode());
    }

    // Numeric constants are resolved lazily through a bootstrap method and cached per cell.
    private static Object number(final int cell, final Class<?> type, final long seed, final int key) {
        var linked = Linkage.cells.get(cell);
        if (linked == null) {
            try {
                linked = Linkage.keep(cell,
                    Linkage.constant(bootstrap(1, Object.class, long.class), MethodHandles.lookup(), "", type, seed, key),
                    null);
            } catch (final LinkageError error) {
                linked = Linkage.keep(cell, null, error);
            }
        }
        return linked.get();
    }

    // Text constants are resolved lazily through a bootstrap method and cached per cell.
    private static String text(final int cell, final int key) {
        var linked = Linkage.cells.get(cell);
        if (linked == null) {
            try {
                linked = Linkage.keep(cell,
                    Linkage.constant(bootstrap(3, String.class, String.class), MethodHandles.lookup(), "", String.class, "", key),
                    null);
            } catch (final LinkageError error) {
                linked = Linkage.keep(cell, null, error);
            }
        }
        return (String) linked.get();
    }

    private static MethodHandle bootstrap(final int cell, final Class<?> returnType, final Class<?> seedType) {
        var linked = Linkage.cells.get(cell);
        if (linked == null) {
            try {
                linked = Linkage.keep(cell, MethodHandles.lookup().findStatic(ConstantBootstrap.class, "a",
                    MethodType.methodType(returnType, MethodHandles.Lookup.class, String.class, Class.class, seedType, int.class)),
                    null);
            } catch (final ReflectiveOperationException error) {
                linked = Linkage.keep(cell, null, Linkage.failure(error));
            } catch (final LinkageError error) {
                linked = Linkage.keep(cell, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static int sectionCountKey() {
        return (int) number(0, int.class, -2520644617039396056L, -492430481);
    }

    private static String maxLightKey() {
        return text(2, -173059066);
    }

    private static int secondaryKey() {
        return (int) number(4, int.class, 2715866497027683824L, 1387585510);
    }

    private static String defaultTag() {
        return text(5, 1095118442);
    }

    private static String defaultBiomeName() {
        return text(6, -1951073373);
    }

    private static int defaultSkyLight() {
        return (int) number(7, int.class, 2695450386221623520L, -1832150095);
    }

    private static float defaultTimeScale() {
        return (float) number(8, float.class, 5462137257730661487L, 2082504257);
    }

    private static long defaultTickInterval() {
        return (long) number(9, long.class, 4534062347741394615L, -145584450);
    }

    private static int defaultAge() {
        return (int) number(10, int.class, 6672382519876908836L, -159009894);
    }

    private static int chunkShift() {
        return (int) number(15, int.class, -3039184864878684663L, -61788528);
    }

    private static int minRadius() {
        return (int) number(16, int.class, -6373425853806203978L, -304440686);
    }

    private static long initialTimestamp() {
        return (long) number(17, long.class, 37567415666679683L, 1082585829);
    }

    private static float minTemperature() {
        return (float) number(18, float.class, 8097919395104113039L, 535744629);
    }

    private static float minHumidity() {
        return (float) number(19, float.class, -787660172278469664L, -258796825);
    }

    private static int sideFactor() {
        return (int) number(20, int.class, 5799892435020945490L, -1630337725);
    }

    private static String constantRegionMessage() {
        return text(21, -28596681);
    }

    private static String byteBlobMessage() {
        return text(22, -2027723924);
    }

    private static String spanMessage() {
        return text(23, -1813060782);
    }

    private static String probeMessage() {
        return text(24, -1479123922);
    }

    private static String groupMessage() {
        return text(25, 2121489377);
    }

    private static float minTimeScale() {
        return (float) number(26, float.class, 4298745412243104234L, -1294630745);
    }

    private static double tickNumerator() {
        return (double) number(27, double.class, 6286915652340453997L, -1934591247);
    }

    private static float maxTemperature() {
        return (float) number(28, float.class, 3518144203192728118L, 1121610124);
    }

    private static float maxHumidity() {
        return (float) number(29, float.class, 5916272945960057830L, -1102676357);
    }

    private static int columnShift() {
        return (int) number(30, int.class, -2283076010603950835L, -1405593590);
    }

    private static float baseTimeScale() {
        return (float) number(31, float.class, -8210842838724019758L, -80797607);
    }

    private static int maxAge() {
        return (int) number(32, int.class, -7110152304660200391L, -1903727288);
    }

    private static int freshAge() {
        return (int) number(33, int.class, -2817217115167829234L, -18170841);
    }

    private static long timestampStep() {
        return (long) number(34, long.class, 6986963718074159867L, 325849618);
    }

    private static int cellShift() {
        return (int) number(35, int.class, 2128471583330027194L, -49634240);
    }

    private static int sectionShift() {
        return (int) number(36, int.class, -1410122793678034035L, -1798157975);
    }

    private static String keptEntityType() {
        return text(37, 1320883210);
    }

    private static int missingLight() {
        return (int) number(38, int.class, 8980965722673013791L, 1610669075);
    }

    private static int blockShift() {
        return (int) number(39, int.class, 1126968642900966610L, 1204562516);
    }

    private static int gridShift() {
        return (int) number(40, int.class, -8722390340638400898L, 1863378993);
    }

    private static int missingBlock() {
        return (int) number(41, int.class, 5282220035166384329L, -567770360);
    }

    private static int localXMask() {
        return (int) number(42, int.class, 5029648822261774338L, 24107023);
    }

    private static int localZMask() {
        return (int) number(43, int.class, -6882676404187635333L, -850254067);
    }

    private static long lowBitsMask() {
        return (long) number(44, long.class, -1610140809371099286L, 448923230);
    }

    private static int highBitsShift() {
        return (int) number(45, int.class, 8145623986670538725L, -126959841);
    }

    private static String noSectionsMessage() {
        return text(46, -1496455835);
    }

    private static int localMax() {
        return (int) number(47, int.class, -4799223829977549452L, -1276856044);
    }

    private static String trackedEntityType() {
        return text(48, 1619238780);
    }

    private static int positionXShift() {
        return (int) number(49, int.class, 6723795637519880103L, -714419254);
    }

    private static int positionYShift() {
        return (int) number(50, int.class, 374804118803658183L, 137835470);
    }

    private static int positionYRestore() {
        return (int) number(51, int.class, -1997229572161460917L, 2023984223);
    }

    private static int positionZShift() {
        return (int) number(52, int.class, 6741390930979763121L, 190546969);
    }

    private static int upperHalfShift() {
        return (int) number(53, int.class, 4561219362080364476L, -1951299105);
    }

    private static int localXMax() {
        return (int) number(54, int.class, -6596098024966724926L, 672861986);
    }

    private static long packXMask() {
        return (long) number(55, long.class, -7819045237108583809L, 738825136);
    }

    private static int packXShift() {
        return (int) number(56, int.class, 742015978828676244L, 2092491729);
    }

    private static long packZMask() {
        return (long) number(57, long.class, -6842028047485208959L, 639023514);
    }

    private static int packZShift() {
        return (int) number(58, int.class, -5929572000085135138L, -1962499397);
    }

    private static long packYMask() {
        return (long) number(59, long.class, -8084897499609530625L, 1385927622);
    }

    private static int packYShift() {
        return (int) number(60, int.class, 7198086981618819859L, -1278283630);
    }

    private static int packZLeftShift() {
        return (int) number(61, int.class, -3302375125054043285L, -1522935902);
    }

    private static int hashPrime() {
        return (int) number(62, int.class, 4143213324022238350L, -553319155);
    }

    private static int hashFactor() {
        return (int) number(63, int.class, 3657957790917633296L, 1846401017);
    }

    private static int hashMultiplier() {
        return (int) number(64, int.class, 7611395561261048993L, -549988515);
    }

    private static int hashScale() {
        return (int) number(65, int.class, 1476744696234446472L, -525079568);
    }

    private static int hashLongShift() {
        return (int) number(66, int.class, -41677558906370177L, 228588354);
    }

    private static int hashTrue() {
        return (int) number(67, int.class, -8679154771237715831L, -1381806803);
    }

    private static int hashDirtyFalse() {
        return (int) number(68, int.class, 2642846257567338165L, -1486754012);
    }

    private static int hashFalse() {
        return (int) number(69, int.class, -6253853058020069729L, -875734093);
    }

    private static int hashActiveTrue() {
        return (int) number(70, int.class, 8287846161457060767L, -1639011319);
    }

    private static int hashNull() {
        return (int) number(71, int.class, 7701147041379304396L, 1235811313);
    }

    private static int hashNullState() {
        return (int) number(72, int.class, -8782073151638797933L, -1918777104);
    }

    private static int hashNullLight() {
        return (int) number(73, int.class, -7586814729922211256L, -899204910);
    }

    private static int hashNullEntries() {
        return (int) number(74, int.class, 6097620916784047375L, 1562280480);
    }

    // A resolved value or the linkage failure it produced, kept once per cell.
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(75);
        final Object value;
        final LinkageError error;

        Linkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(final int cell, final Object value, final LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object constant(final MethodHandle bootstrap, final Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                    || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (final Error error) {
                throw error;
            } catch (final Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(final ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                error = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(thrown.getMessage());
            }
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }
    }

}

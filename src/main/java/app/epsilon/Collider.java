/*
 * Answers collision questions for an entity's bounding box against the block shapes of a world and
 * clips movement so the box stops at those shapes. configure sets the entity, step and ground
 * state first; most queries check that entity through EvalContext.requireEntity, and getGrid
 * dereferences it directly. visitCollisions walks the cells around a box and hands each colliding
 * shape to a visitor. collectShapes gathers these shapes into a RouteBuffer, which move and
 * clipAxis use to shorten each axis of the motion in turn, and moveWithStep retries blocked moves
 * at raised heights. Shape indices are either block-state shapes (non-negative) or masked slots of
 * shapes built on demand and kept in cachedEntries. Numeric and text constants come from per-slot
 * cached getters backed by Linkage.
 */
package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.Supplier;

/**
 * Collision queries and movement clipping of an entity's box against the block shapes of the world.
 */
public final class Collider {
  /**
   * Reads cell 0, the same slot lowerMargin() reads, so this field equals the margin used in
   * visitCollisions, computeSlice and clipAxis. If that slot holds a LinkageError, get() rethrows
   * it during class initialisation.
   */
  static final double EPSILON = lowerMargin();
  /**
   * Resolved once at class initialisation from cell 2; any LinkageError stored there is thrown out
   * of the initialiser.
   */
  static final float SPEED_FACTOR = speedFactorValue();
  /**
   * Text constant from cell 3, resolved through the text bootstrap when the class is initialised.
   */
  private static final String EMPTY_TAG = emptyTagText();
  /**
   * Text constant from cell 5, resolved the same way as EMPTY_TAG.
   */
  private static final String DEFAULT_TAG = defaultTagText();
  /**
   * Source of sections, cells, light values, the per-cell overlay and the entity collision data
   * that every scan reads.
   */
  private final WorldChunk world;
  /**
   * Maps a block-state id to its flags, name and shape index; non-negative shape indices are
   * answered here.
   */
  private final BlockStateLookup blockStates;
  /**
   * Counters bumped by the scans (cells scanned, shape tests, cache scans); it can be passed in so
   * several colliders can share it.
   */
  final StepCounter stats;
  /**
   * Stays null until setChunkLookup, and while it is null raycastBlock returns null, so
   * containsLiquid reports false.
   */
  private BlockFactory chunkLookup;
  /**
   * Null until configure; with no entity, resolveBlockStep skips the named-block handling,
   * collidesWith uses default settings, and hasEntityCollision and getEntityShape return false and
   * null.
   */
  private NodeState entity;
  private boolean stepUp;
  /**
   * Ground state read by resolveBlockStep when no override is active; write it through setOnGround
   * so the entity's physics flag stays in step.
   */
  private boolean onGround;
  /**
   * Yields the extra region boxes that collectEntries turns into CandidateShape grids and that
   * isFree requires to be empty; NONE is the default until configure replaces it.
   */
  private RegionLister shapeFilter = RegionLister.NONE;
  /**
   * Starts as the immutable List.of() and is swapped for an ArrayList on the first insert in
   * lookup; entries are never removed, so a slot number stays valid for the life of this collider.
   */
  private List cachedEntries = List.of();
  /**
   * Set only while collectShapesWith or collideStep runs; it makes resolveBlockStep read the three
   * override values below instead of the entity's fields.
   */
  private boolean overrideActive;
  private double overrideY;
  private double overrideVelocityY;
  private boolean overrideOnGround;
  /**
   * Non-null only during collectShapesWith or collideStep; resolveBlockStep then appends one
   * Viewport for each step or climb block it resolves.
   */
  private List collector;
  /**
   * Resolved from cell 6 when the class is initialised.
   */
  static final double TINY = tinyValue();

  /**
   * Creates a private StepCounter, so this collider's counts are not shared with any other.
   */
  public Collider(WorldChunk world, BlockStateLookup blockStates) {
    this(world, blockStates, new StepCounter());
  }

  /**
   * Keeps the given counter as is; no entity is set yet, so call configure before any query that
   * needs one.
   */
  public Collider(WorldChunk world, BlockStateLookup blockStates, StepCounter stats) {
    this.world = world;
    this.blockStates = blockStates;
    this.stats = stats;
  }

  /**
   * Returns the live counter, not a snapshot, so later scans keep changing what the caller holds.
   */
  public StepCounter getStats() {
    return stats;
  }

  /**
   * The entity is assigned before setOnGround runs so the ground flag is mirrored to the new
   * entity's physics, not the previous one's. Returns this so calls can be chained.
   */
  public Collider configure(NodeState entity, boolean stepUp, boolean onGround, RegionLister shapeFilter) {
    this.entity = entity;
    this.stepUp = stepUp;
    setOnGround(onGround);
    this.shapeFilter = shapeFilter;
    return this;
  }

  /**
   * A null lookup is accepted and turns raycastBlock into a constant null.
   */
  public Collider setChunkLookup(BlockFactory chunkLookup) {
    this.chunkLookup = chunkLookup;
    return this;
  }

  /**
   * Used by containsLiquid with the loop's x, y and z as col, row and depth.
   */
  MovementState3 raycastBlock(int col, int row, int depth) {
    if (chunkLookup == null) return null;
    return chunkLookup.create(col, row, depth);
  }

  /**
   * The arguments reach getSection in (row, col) order; the result only tests whether that section
   * exists.
   */
  boolean hasCollisionAt(int row, int col) {
    EvalContext.requireEntity(entity);
    return world.getSection(row, col) != null;
  }

  /**
   * The physics flag is updated only when both the entity and its physics object exist, so with no
   * entity only the local field changes.
   */
  void setOnGround(boolean onGround) {
    this.onGround = onGround;
    if (entity != null && entity.physics != null) entity.physics.setFlag(onGround);
  }

  /**
   * The sneak state the climbable shapes read: it is the flag configure takes as onGround, so a
   * sneaking entity descends through them.
   */
  void setSneaking(boolean sneaking) {
    setOnGround(sneaking);
  }

  /**
   * Whether any block in the cells the box touches holds a liquid, by the first flag of the
   * block's movement state.
   */
  boolean containsLiquid(BoundingBox box) {
    // The ceil values are exclusive upper cell bounds: for minX 0.3 and maxX 1.7 the floor is 0
    // and the ceil is 2, so cells 0 and 1 are visited. A maxX of exactly 2.0 also gives 2, so a
    // box that only touches a cell's face does not test that cell.
    int maxX = (int) Math.ceil(box.maxX());
    int maxY = (int) Math.ceil(box.maxY());
    int maxZ = (int) Math.ceil(box.maxZ());
    for (int x = (int) Math.floor(box.minX()); x < maxX; x++) {
      for (int y = (int) Math.floor(box.minY()); y < maxY; y++) {
        for (int z = (int) Math.floor(box.minZ()); z < maxZ; z++) {
          MovementState3 block = raycastBlock(x, y, z);
          // A null block, from a missing lookup or an absent cell, counts as dry; the first hit
          // ends the scan early.
          if (block != null && block.getFlags().getFirst()) return true;
        }
      }
    }
    return false;
  }

  /**
   * Turns an integer cell coordinate into the height compared against the entity's Y in
   * resolveBlockStep, and into the low bound recorded in a Viewport.
   */
  static double toWorldCoord(int depth) {
    return depth + cellSpan() - worldCoordShift();
  }

  /**
   * A second height derived from the cell coordinate, used as the climb block's extra bound in
   * resolveBlockStep.
   */
  static double toBoundary(int depth) {
    return depth - boundaryShift();
  }

  /**
   * visitCollisions calls this with (state, x, y, z), so depth is x, heightIso is y and along is
   * z; they reach resolveEntry in that order as col, row and depth. Only states with the
   * custom-shape flag, and only when an entity is set, get the step and climb handling.
   */
  int resolveBlockStep(int state, int depth, int heightIso, int along) {
    if (entity != null && blockStates.hasFlag(state, customShapeFlag())) {
      String blockName = blockStates.name(state);
      // During collectShapesWith or collideStep the caller's Y, ground state and vertical velocity
      // replace the entity's own values.
      double entityY = overrideActive ? overrideY : entity.posY;
      boolean entityOnGround = overrideActive ? overrideOnGround : onGround;
      if (blockName.equals(stepBlockName())) {
        // The recorded low bound is the cell-derived height only when stepUp is on and the entity
        // is airborne; otherwise it is the fixed fallback.
        if (collector != null) collector.add(new Viewport(true, stepUp && !entityOnGround ? toWorldCoord(heightIso) : stepFallbackLow(), missingCoord()));
        // Rising faster than the threshold wins over the height test, so an entity moving up
        // quickly always gets the rising shape.
        if ((overrideActive ? overrideVelocityY : entity.motionY) > riseThreshold()) return blockStates.risingShapeIndex();
        // An entity above the block's height that is still airborne gets the landing shape; in
        // every other case the step block falls through to resolveEntry at the end.
        if (stepUp && entityY > toWorldCoord(heightIso)) {
          if (!entityOnGround) return blockStates.landingShapeIndex();
        }
      } else if (blockName.equals(climbBlockName())) {
        // With the extra-bound flag the Viewport also carries toBoundary(y) as its upper value;
        // without it, missValue().
        boolean deleteFlag = blockStates.hasFlag(state, extraBoundFlag());
        if (collector != null) collector.add(new Viewport(false, entityOnGround ? groundedLow() : toWorldCoord(heightIso), deleteFlag ? toBoundary(heightIso) : missValue()));
        // Only an airborne entity above the block's height gets the block's own shape; a grounded
        // one never does.
        if (entityY > toWorldCoord(heightIso)) {
          if (!entityOnGround) return blockStates.shapeIndex(state);
        }
        // The climb block always returns from this branch, never reaching resolveEntry: the lower
        // shape if the entity is above the extra bound, otherwise shape 0.
        if (deleteFlag && entityY > toBoundary(heightIso)) return blockStates.lowerShapeIndex();
        return blockStates.shapeIndex(0);
      }
    }
    return resolveEntry(state, depth, heightIso, along);
  }

  /**
   * Runs collectShapes as if the entity were at entityY with velocityY and onGround, and appends a
   * Viewport to out for each step or climb block met.
   */
  RouteBuffer collectShapesWith(
      BoundingBox aabb,
      boolean ignoreSurfaces,
      double entityY,
      double velocityY,
      boolean onGround,
      List out
  ) {
    // All four override fields are written before the scan, because resolveBlockStep reads them as
    // soon as overrideActive is true.
    overrideActive = true;
    overrideY = entityY;
    overrideVelocityY = velocityY;
    overrideOnGround = onGround;
    collector = out;
    try {
      return collectShapes(aabb, ignoreSurfaces);
    } finally {
      // The finally block clears the override even if the scan throws, so later queries read the
      // entity's real state again.
      overrideActive = false;
      collector = null;
    }
  }

  /**
   * Resolves the shape index of one cell under the given substitute state, using the block state
   * read by getBlockIndex.
   */
  int collideStep(int col, int row, int depth, double entityY, double velocityY, boolean onGround, List out) {
    overrideActive = true;
    overrideY = entityY;
    overrideVelocityY = velocityY;
    overrideOnGround = onGround;
    collector = out;
    try {
      return resolveBlockStep(getBlockIndex(col, row, depth), col, row, depth);
    } finally {
      overrideActive = false;
      collector = null;
    }
  }

  /**
   * Custom-flagged states whose name ends with the shape suffix take their shape from the cell's
   * ShapeFlags, and the grid block takes it from the cell's Sample2. The cache slot found is XORed
   * with keyFlip() so the caller gets a masked index. If the cell holds no data, or the name
   * matches neither case, the block state's own shape index is used.
   */
  private int resolveEntry(int state, int col, int row, int depth) {
    if (!blockStates.hasFlag(state, customShapeFlag())) return blockStates.shapeIndex(state);
    String name = blockStates.name(state);
    // The local position packed here is the key into the world's per-cell tables for both kinds of
    // custom data.
    long pos = WorldChunk.packLocal(col, row, depth);
    if (name.endsWith(shapeSuffix())) {
      EvalContext.requireEntity(entity);
      ShapeFlags flags = world.getCell(pos);
      if (flags != null) {
        // The supplier runs only when lookup finds no slot for this ShapeFlags object, so the
        // region is built once per object.
        Supplier supplier = () -> CandidateShape.fromBox(flags.shape()).toRegion();
        return lookup(flags, supplier) ^ keyFlip();
      }
    } else if (name.equals(gridBlockName())) {
      EvalContext.requireEntity(entity);
      Sample2 st = world.getBlockState(pos);
      if (st != null) {
        // The easing of this Sample2 is used as the shape and is fetched only on the first lookup
        // for that Sample2.
        Supplier supplier = st::easing;
        return lookup(st, supplier) ^ keyFlip();
      }
    }
    return blockStates.shapeIndex(state);
  }

  /** A shape built for a key that is not a block state (the world border, a block entity), kept in cachedEntries. */
  private record CachedEntry(Object source, ShapeData payload) {}

  /** Slot of the cached shape built for {@code key}; the shape is built and cached on first use. */
  private int lookup(Object key, Supplier supplier) {
    // Each call adds the current cache size to the counter, which records the length of the linear
    // scan below.
    stats.addP(cachedEntries.size());
    int slot;
    // Compares keys by identity, so two equal but distinct key objects get separate slots. For
    // example, with [A, B] cached, key B gives slot 1, and an uncached C is appended and gives
    // slot 2.
    for (slot = 0; slot < cachedEntries.size() && ((CachedEntry) cachedEntries.get(slot)).source() != key; slot++) {}
    if (slot == cachedEntries.size()) {
      // The initial List.of() cannot be added to, so it is replaced before the first insert.
      if (cachedEntries.isEmpty()) cachedEntries = new ArrayList<>(1);
      cachedEntries.add(new CachedEntry(key, (ShapeData) supplier.get()));
    }
    return slot;
  }

  // Non-negative indices are block shapes; negative ones are masked slots in cachedEntries.
  int getEntryIndex(int index, int axis) {
    // The segment count of a shape along an axis; its bounds along that axis run from index 0 to
    // this count inclusive, as computeSlice, computeBoundIndex and sampleCoords read them.
    return index >= 0 ? blockStates.segmentCount(index, axis) : ((CachedEntry) cachedEntries.get(index ^ slotFlip())).payload().segmentCount(axis);
  }

  /**
   * Returns bound i in shape-local units; every caller adds the entry's offset and the cell
   * coordinate to get a world coordinate.
   */
  double getEntryY(int index, int axis, int i) {
    return index >= 0 ? blockStates.boundAt(index, axis, i) : ((CachedEntry) cachedEntries.get(index ^ indexFlip())).payload().boundAt(axis, i);
  }

  /**
   * An empty shape is skipped by visitCollisions, blockPasses and clipEntry, so it never blocks
   * anything.
   */
  boolean isEntryDeleted(int index) {
    return index >= 0 ? blockStates.isEmptyShape(index) : ((CachedEntry) cachedEntries.get(index ^ entryFlip())).payload().isEmptyShape();
  }

  /**
   * A full-cube shape lets visitCollisions, blockPasses and isFaceBlocked use one box test instead
   * of walking the shape's cell grid.
   */
  boolean isEntrySolid(int index) {
    return index >= 0 ? blockStates.isFullCube(index) : ((CachedEntry) cachedEntries.get(index ^ slotFlip())).payload().isFullCube();
  }

  /**
   * The shape's lowest coordinate along the axis; collidesEntry uses it for a quick reject, and
   * entryFaceCoord reports it as the shape's face.
   */
  double getEntryX(int index, int axis) {
    return index >= 0 ? blockStates.minCoord(index, axis) : ((CachedEntry) cachedEntries.get(index ^ keyFlip())).payload().minCoord(axis);
  }

  /**
   * The shape's highest coordinate along the axis, paired with getEntryX in the quick reject of
   * collidesEntry.
   */
  double getEntryZ(int index, int axis) {
    return index >= 0 ? blockStates.maxCoord(index, axis) : ((CachedEntry) cachedEntries.get(index ^ indexFlip())).payload().maxCoord(axis);
  }

  /**
   * Whether the shape's cell (i, j, k) in its segment grid is filled; the argument named axis
   * carries the first of the three segment indices.
   */
  boolean entryCollides(int index, int axis, int i, int j) {
    return index >= 0 ? blockStates.isFilled(index, axis, i, j) : ((CachedEntry) cachedEntries.get(index ^ entryFlip())).payload().isFilled(axis, i, j);
  }

  /**
   * Flag bits of the shape, taken from the block state table or from the cached shape's payload.
   */
  int getEntryFlags(int index) {
    return index >= 0 ? blockStates.flagsOf(index) : ((CachedEntry) cachedEntries.get(index ^ indexFlip())).payload().flags();
  }

  /**
   * Reads a per-shape offset value indexed by (i, j) from the block table or the cached payload.
   */
  double getEntryOffset(int index, int i, int j) {
    return index >= 0 ? blockStates.offsetAt(index, i, j) : ((CachedEntry) cachedEntries.get(index ^ keyFlip())).payload().offsetAt(i, j);
  }

  public BlockStateLookup getBlockStates() {
    return blockStates;
  }

  /**
   * Returns the RayVisibility result for the segment from a to b. With no entity the default mask
   * is used with continuous set; with an entity, its trigger mask is used and continuous holds
   * only when it has physics.
   */
  public boolean collidesWith(Vec3 a, Vec3 b) {
    if (entity == null) return RayVisibility.isVisible(this, a, b, BitMask.DEFAULT, true);
    BitMask mask = entity.triggerState;
    boolean continuous = entity.physics != null;
    return RayVisibility.isVisible(this, a, b, mask, continuous);
  }

  /**
   * Tests flag bit 1 of the state stored at the cell.
   */
  public boolean isSolidAt(int x, int y, int z) {
    return blockStates.hasFlag(getBlockIndex(x, y, z), 1);
  }

  /**
   * The grid conversion comes from the entity's bounds source, so an entity must be configured.
   * All three loops include their upper index, so the cell holding the max corner is also tested;
   * the first solid cell ends the scan.
   */
  public boolean intersectsBox(BoundingBox boundingBox) {
    BlockGrid grid = getGrid();
    int i = grid.toIndexLow(boundingBox.minX());
    int iCeil = grid.toIndexHigh(boundingBox.maxX());
    int j = grid.toIndexLow(boundingBox.minY());
    int jCeil = grid.toIndexHigh(boundingBox.maxY());
    int k = grid.toIndexLow(boundingBox.minZ());
    int kCeil = grid.toIndexHigh(boundingBox.maxZ());
    for (int i2 = i; i2 <= iCeil; i2++) {
      for (int j2 = j; j2 <= jCeil; j2++) {
        for (int k2 = k; k2 <= kCeil; k2++) {
          if (isSolidAt(i2, j2, k2)) return true;
        }
      }
    }
    return false;
  }

  BlockGrid getGrid() {
    return BlockGrid.of(entity.getBoundsSource());
  }

  /**
   * Every read is counted. One value returned by the world is mapped to state 0, and every other
   * value is returned unchanged.
   */
  public int getBlockIndex(int col, int row, int depth) {
      stats.recordL();
      EvalContext.requireEntity(entity);
      int val = world.getLight(col, row, depth);
      return val == slotFlip() ? 0 : val;
  }

  /**
   * The entity's own collision shape is included only when hasEntityCollision says the box meets
   * it; with no entity it is never included.
   */
  public RouteBuffer collectShapes(BoundingBox boundingBox) {
    return collectShapes(boundingBox, hasEntityCollision(boundingBox));
  }

  RouteBuffer collectShapes(BoundingBox boundingBox, boolean ignoreSurfaces) {
    RouteBuffer out = new RouteBuffer();
    // The entity shape goes first with the ORIGIN offset and cell (0, 0, 0), so isSolidBase sees
    // its offset as ORIGIN.
    if (ignoreSurfaces) out.add(addEntity(), Vec3.ORIGIN, 0, 0, 0);
    // The scan stops at the first shape for which add reports false.
    visitCollisions(boundingBox, out::add);
    return out;
  }

  public boolean canStandIn(BoundingBox box) {
    // The visitor rejects every shape, so the scan ends at the first colliding one and returns
    // false. True means no shape collided, or that the world's pre-check in visitCollisions
    // returned HIT.
    return visitCollisions(box, (e, o, i, j, k) -> false);
  }

  /** Whether the shape's box, from its min to its max corner, is free of collisions. */
  public boolean canStandIn(BoundedShape shape) {
    return canStandIn(new BoundingBox(shape.minX(), shape.minY(), shape.minZ(), shape.maxX(), shape.maxY(), shape.maxZ()));
  }

  /**
   * Free only when no block shape collides, shapeFilter lists no regions for the box, and the
   * entity's own shape, if the box reaches it, does not block.
   */
  public boolean isFree(BoundingBox box) {
    if (canStandIn(box)) {
      EvalContext.requireEntity(entity);
      if (shapeFilter.listRegions(box).isEmpty()) {
        // The detailed test against the entity shape runs only when the coarse hasEntityCollision
        // check passes.
        boolean entityBlocked = hasEntityCollision(box) && collidesEntry(addEntity(), Vec3.ORIGIN, 0, 0, 0, box);
        if (!entityBlocked) return true;
      }
    }
    return false;
  }

  /**
   * Uses the entity's X and Z with the box in the world's entity collision data; with no entity
   * the answer is false.
   */
  boolean hasEntityCollision(BoundingBox boundingBox) {
    if (entity != null) {
      EvalContext.requireEntity(entity);
      return world.lightData.collidesWith(entity.posX, entity.posZ, boundingBox);
    }
    return false;
  }

  /**
   * Returns the same object that addEntity caches, or null when no entity is configured.
   */
  SmoothCursor getEntityShape() {
    if (entity == null) return null;
    EvalContext.requireEntity(entity);
    return world.lightData;
  }

  /**
   * The entity collision data object is the cache key, so its mesh is built once for that object
   * and reused; the slot is masked with entryFlip().
   */
  private int addEntity() {
    EvalContext.requireEntity(entity);
    SmoothCursor col = world.lightData;
    Supplier supplier = col::buildMesh;
    return lookup(col, supplier) ^ entryFlip();
  }

  /**
   * Turns every region the filter lists into a CandidateShape grid; with none it returns the
   * shared empty list so callers add no grids.
   */
  List collectEntries(BoundingBox boundingBox) {
    EvalContext.requireEntity(entity);
    List<BoundingBox> boxes = shapeFilter.listRegions(boundingBox);
    if (boxes.isEmpty()) return List.of();
    List<CandidateShape> grids = new ArrayList<>(boxes.size());
    for (BoundingBox b : boxes) grids.add(CandidateShape.fromBox(b));
    return grids;
  }

  boolean visitCollisions(BoundingBox boundingBox, NodeVisitor visitor) {
    return visitCollisions(boundingBox, null, visitor);
  }

  /**
   * The one-element array lets the scan report active blocks as it runs; if any was seen the
   * result is null instead of the collected shapes. Passing it also switches visitCollisions to
   * the active scan mode.
   */
  RouteBuffer collectFreeShapes(BoundingBox boundingBox) {
    RouteBuffer entries = new RouteBuffer();
    boolean[] hasActive = new boolean[1];
    visitCollisions(boundingBox, hasActive, entries::add);
    return hasActive[0] ? null : entries;
  }

  /**
   * Starts from unitSpan() and multiplies by sizeAlong for each axis from 0 to lastAxis()
   * inclusive.
   */
  static double volumeOf(BoundingBox b) {
    double v = unitSpan();
    for (int i = 0; i <= lastAxis(); i++) v *= (double) sizeAlong(b, i);
    return v;
  }

  /**
   * The span is taken between the floors of the box's widened bounds, each floor shifted by its
   * own pad, so boxes that cross cell lines count every cell they touch.
   */
  static long sizeAlong(BoundingBox b, int axis) {
    long min = MathHelper.floorToInt(b.minCoord(axis) - upperMargin()) - countStep();
    return MathHelper.floorToInt(b.maxCoord(axis) + sideMargin()) + spanPad() - min + spanExtra();
  }

  /**
   * Scans the cells around the box, widened by margins and one extra cell on each side. For minX
   * 0.5 and maxX 1.5, with margins that keep the floors at 0 and 1, the range is -1 to 2 and sizeX
   * is 4. Returns false as soon as the visitor rejects a colliding shape, and true when the scan
   * ends or the world's pre-check reports HIT.
   */
  private boolean visitCollisions(BoundingBox boundingBox, boolean[] hasActive, NodeVisitor visitor) {
    boolean needActive = hasActive != null;
    int minX = MathHelper.floorToInt(boundingBox.minX() - mergeMargin()) - 1;
    int maxX = MathHelper.floorToInt(boundingBox.maxX() + sideMargin()) + 1;
    int minY = MathHelper.floorToInt(boundingBox.minY() - lowerMargin()) - 1;
    int maxY = MathHelper.floorToInt(boundingBox.maxY() + upperMargin()) + 1;
    int minZ = MathHelper.floorToInt(boundingBox.minZ() - mergeMargin()) - 1;
    int maxZ = MathHelper.floorToInt(boundingBox.maxZ() + sideMargin()) + 1;
    int sizeX = maxX - minX + 1;
    int sizeY = maxY - minY + 1;
    int sizeZ = maxZ - minZ + 1;
    ChunkColumn cachedSection = null;
    EvalContext.requireEntity(entity);
    WorldChunk mc = world;
    int yOrigin = mc.getOriginX();
    PositionSet overlay = mc.getWorldAccess();
    // Active scans use their own mode and axis limit; passive scans use the edge flag as the mode
    // with a separate limit.
    int scanMode = needActive ? activeScanMode() : edgeShapeFlag();
    int scanLimit = needActive ? lastAxis() : passiveScanLimit();
    CollisionResult computed = mc.collidesWith(blockStates, scanMode, scanLimit, minX, maxX, minY, maxY, minZ, maxZ, stats);
    if (computed == CollisionResult.HIT) return true;
    // a fully resolved region lets the outer shell be skipped
    int skip = computed == CollisionResult.CLEAR ? 0 : 1;
    for (int k1 = skip; k1 < sizeZ - skip; k1++) {
      for (int j1 = skip; j1 < sizeY - skip; j1++) {
        for (int i1 = skip; i1 < sizeX - skip; i1++) {
          // edge counts on how many axes the cell lies in the outermost layer; cells whose count
          // equals axisCount() are skipped, and lower counts face the extra tests further down.
          int edge = (i1 == 0 || i1 == sizeX - 1) ? 1 : 0;
          edge += (j1 == 0 || j1 == sizeY - 1) ? 1 : 0;
          edge += (k1 == 0 || k1 == sizeZ - 1) ? 1 : 0;
          if (edge != axisCount()) {
            stats.cellsScanned += countStep();
            int i2 = minX + i1;
            int j2 = minY + j1;
            int k2 = minZ + k1;
            // Section coordinates come from shifting X and Z. The last section is reused while its
            // offsets match, which saves a lookup for most cells along the inner X loop.
            int sx = i2 >> sectionShiftX();
            int sz = k2 >> sectionShiftZ();
            if (cachedSection == null || cachedSection.getOffsetX() != sx || cachedSection.getOffsetY() != sz) cachedSection = mc.getSection(sx, sz);
            // A cell in a section that is not loaded is treated as empty.
            if (cachedSection == null) continue;
            int states = cachedSection.sampleValue(i2, j2, k2, yOrigin);
            // One sampled value marks a cell with nothing to test, so it is skipped.
            if (states == indexFlip()) continue;
            if (overlay != null) {
              long overlayPos = WorldChunk.packLocal(i2, j2, k2);
              // A cell that the overlay holds throws PositionException when either its base state
              // or its overlay state passes blockPasses, and is skipped otherwise; such cells
              // never reach the visitor.
              if (overlay.contains(overlayPos)) {
                if (!blockPasses(states, edge, needActive, boundingBox, i2, j2, k2) && !blockPasses(overlay.getValue(overlayPos), edge, needActive, boundingBox, i2, j2, k2)) continue;
                throw new PositionException(overlayPos);
              }
            }
            if (needActive) {
              // In active scans a state must carry the lastAxis() flag bit to be tested at all;
              // one with the active flag marks hasActive but is still tested.
              if (!blockStates.hasFlag(states, lastAxis())) continue;
              if (blockStates.hasFlag(states, activeFlag())) hasActive[0] = true;
            }
            // Outer-layer cells on one axis count only for states with the edge-shape flag, and
            // cells on lastAxis() axes only for the named corner block.
            if (edge == 1 && !blockStates.hasFlag(states, edgeShapeFlag())) continue;
            if (edge == lastAxis() && !blockStates.name(states).equals(cornerBlockName())) continue;
            int collisionIndex = resolveBlockStep(states, i2, j2, k2);
            if (isEntryDeleted(collisionIndex)) continue;
            Vec3 offset = blockStates.offsetOf(states, i2, k2);
            // States without the offset flag whose shape is a full cube get one box test; any
            // other shape is tested cell by cell in collidesEntry with the state's offset.
            boolean continuous = !blockStates.hasFlag(states, offsetShapeFlag()) && isEntrySolid(collisionIndex);
            // The scan stops with false only when a shape collides and the visitor rejects it.
            if (continuous ? boundingBox.intersects(i2, j2, k2, i2 + unitSpan(), j2 + cellHeight(), k2 + cellSpan()) && !visitor.test(collisionIndex, offset, i2, j2, k2) : collidesEntry(collisionIndex, offset, i2, j2, k2, boundingBox) && !visitor.test(collisionIndex, offset, i2, j2, k2)) return false;
          }
        }
      }
    }
    return true;
  }

  /**
   * Applies the same filters as the main scan to an overlay cell, but takes the shape straight
   * from shapeIndex, so the step, climb and cached shapes of resolveBlockStep do not apply here. A
   * state with the full-block flag passes with no box test.
   */
  private boolean blockPasses(int state, int edge, boolean needActive, BoundingBox boundingBox, int i, int j, int k) {
    if (needActive && !blockStates.hasFlag(state, pairValue())) return false;
    if (edge == 1 && !blockStates.hasFlag(state, edgeShapeFlag())) return false;
    if (edge == boundCount() && !blockStates.name(state).equals(edgeBlockName())) return false;
    if (blockStates.hasFlag(state, fullBlockFlag())) return true;
    int collisionIndex = blockStates.shapeIndex(state);
    if (isEntryDeleted(collisionIndex)) return false;
    if (blockStates.hasFlag(state, offsetFlag()) || !isEntrySolid(collisionIndex)) return collidesEntry(collisionIndex, blockStates.offsetOf(state, i, k), i, j, k, boundingBox);
    return boundingBox.intersects(i, j, k, i + cellSpan(), j + cellDepth(), k + unitSpan());
  }

  /**
   * Compares the offset by identity with Vec3.ORIGIN, so only entries added with that exact object
   * count as unshifted full cubes.
   */
  boolean isSolidBase(RouteBuffer out, int j) {
    return out.nodes[j] == Vec3.ORIGIN && isEntrySolid(out.keys[j]);
  }

  /**
   * The depths, heights and flags arrays hold the X, Y and Z cell coordinates of entry j, matching
   * how entryFaceCoord reads them.
   */
  boolean isFaceBlocked(RouteBuffer out, int j, BoundingBox aabb) {
    int i = out.depths[j];
    int k = out.heights[j];
    int l = out.flags[j];
    return isSolidBase(out, j) ? aabb.intersects(i, k, l, i + cellHeight(), k + cellSpan(), l + cellDepth()) : collidesEntry(out.keys[j], out.nodes[j], i, k, l, aabb);
  }

  /**
   * True when lo, lowered by one margin, still lies at or above hi raised by two others.
   */
  static boolean isBelow(double hi, double lo) {
    return lo - lowerMargin() >= hi + upperMargin() + mergeMargin();
  }

  /**
   * Returns the world coordinate of the shape's minimum face along the axis: the shape minimum
   * plus the entry offset plus the cell coordinate on that axis.
   */
  double entryFaceCoord(RouteBuffer out, int j, int axis) {
    double node = getEntryX(out.keys[j], axis) + out.nodes[j].component(axis);
    int d = out.depths[j];
    int a = out.heights[j];
    int k = out.flags[j];
    return node + (axis == 0 ? d : axis == 1 ? a : k);
  }

  /**
   * Rejects quickly when, on any axis, the shifted shape ends before the box starts or starts
   * after it ends. Otherwise it reports a collision when some slice on each axis lies inside the
   * box and inside a shape segment whose cell is filled.
   */
  private boolean collidesEntry(int index, Vec3 offset, int col, int row, int depth, BoundingBox boundingBox) {
    stats.shapeTests += probeStep();
    for (int i = 0; i < dimensionCount(); i++) {
      int axis = i == 0 ? col : i == 1 ? row : depth;
      double low = getEntryX(index, i) + offset.component(i) + axis;
      if (getEntryZ(index, i) + offset.component(i) + axis < boundingBox.minCoord(i) - sideMargin() || boundingBox.maxCoord(i) < low - mergeMargin()) return false;
    }
    // Each axis uses its own offset component and cell coordinate, and the box's bounds on that
    // axis.
    RouteSlice slicesI = computeSlice(index, 0, offset.x(), col, boundingBox.minX(), boundingBox.maxX());
    RouteSlice slicesJ = computeSlice(index, 1, offset.y(), row, boundingBox.minY(), boundingBox.maxY());
    RouteSlice slicesK = computeSlice(index, thirdAxis(), offset.z(), depth, boundingBox.minZ(), boundingBox.maxZ());
    for (int i1 = 0; i1 < slicesI.count; i1++) {
      // An index of 0 or more means the slice lies inside a shape segment, and a value of 0 means
      // it lies between the box's min and max; any other slice is outside one of them.
      if (slicesI.indices[i1] >= 0 && slicesI.values[i1] == 0)
        for (int j1 = 0; j1 < slicesJ.count; j1++) {
          if (slicesJ.indices[j1] >= 0 && slicesJ.values[j1] == 0)
            for (int k1 = 0; k1 < slicesK.count; k1++) {
              if (slicesK.indices[k1] >= 0 && slicesK.values[k1] == 0 && entryCollides(index, slicesI.indices[i1], slicesJ.indices[j1], slicesK.indices[k1])) return true;
            }
        }
    }
    return false;
  }

  // Merges the shape's bounds along one axis with the box's two bounds into ordered slices.
  private RouteSlice computeSlice(int index, int axis, double entryOffset, int blockCoord, double minBox, double maxBox) {
    // The shifted first and last bounds give the shape's extent on this axis in world coordinates.
    int count = getEntryIndex(index, axis);
    double maxVal = getEntryY(index, axis, count) + entryOffset + blockCoord;
    double minVal = getEntryY(index, axis, 0) + entryOffset + blockCoord;
    // No overlap on this axis gives zero slices, so collidesEntry finds nothing.
    if (maxVal < minBox - lowerMargin() || maxBox < minVal - mergeMargin()) return new RouteSlice(new int[0], new int[0], 0);
    // A single segment that matches the box exactly gives one slice that is inside both.
    if (count == 1 && minVal == minBox && maxVal == maxBox) return new RouteSlice(new int[]{0}, new int[]{0}, 1);
    int bounds = boundCount();
    int[] sliceI = new int[count + 1 + bounds];
    int[] sliceJ = new int[count + 1 + bounds];
    // Bounds closer than mergeMargin() to the previous recorded one merge into that slice, which
    // then takes the newer indices.
    double prev = missingCoord();
    int i = 0, j = 0, nIdx = 0;
    while (true) {
      // Shape bounds and the box's bounds are merged like two sorted lists; i counts shape bounds
      // consumed and j counts box bounds consumed.
      boolean iDone = i >= count + 1;
      boolean jDone = j >= bounds;
      // The final recorded slice starts at the last boundary and has nothing after it, so the
      // returned count leaves it out.
      if (iDone && jDone) return new RouteSlice(sliceI, sliceJ, Math.max(1, nIdx) - 1);
      double boundary = j == 0 ? minBox : maxBox;
      // A shape bound is taken first when it lies below the current box bound plus sideMargin(),
      // so a near tie counts the shape bound as coming first.
      boolean takeI = !iDone && (jDone || getEntryY(index, axis, i) + entryOffset + blockCoord < boundary + sideMargin());
      if (takeI) {
        i++;
        // Shape bounds before the box's min, or after its max has passed, open no slice.
        if (j == 0 || jDone) continue;
      } else {
        j++;
        // Box bounds before the first shape bound, or after the last one, open no slice.
        if (i == 0 || iDone) continue;
      }
      int iIdx = i - 1;
      int jIdx = j - 1;
      double next = takeI ? getEntryY(index, axis, iIdx) + entryOffset + blockCoord : jIdx == 0 ? minBox : maxBox;
      if (!(prev >= next - mergeMargin())) {
        sliceI[nIdx] = iIdx;
        sliceJ[nIdx] = jIdx;
        nIdx++;
        prev = next;
        continue;
      }
      sliceI[nIdx - 1] = iIdx;
      sliceJ[nIdx - 1] = jIdx;
    }
  }

  /**
   * Clips the requested distance against every shape in the buffer, with no selection to record
   * the hit plane.
   */
  public double clipAxis(int axis, BoundingBox aabb, RouteBuffer entries, double dist) {
    return clipAxis(axis, aabb, entries, dist, null);
  }

  double clipAxis(int axis, BoundingBox aabb, RouteBuffer entries, double dist, SampleDefault selection) {
    // Region grids are clipped first, then block and cached shapes; each step can only shorten
    // dist, and a distance that falls below a margin ends the clip through recordMiss.
    for (CandidateShape grid : (List<CandidateShape>) entries.entries) {
      if (Math.abs(dist) < upperMargin()) return recordMiss(selection);
      stats.addP(1);
      dist = grid.clipRecording(axis, aabb, dist, selection);
    }
    for (int i = 0; i < entries.count; i++) {
      if (Math.abs(dist) < lowerMargin()) return recordMiss(selection);
      stats.addP(1);
      // Each entry is clipped at its own cell with its own offset.
      dist = clipEntry(entries.keys[i], entries.nodes[i], entries.depths[i], entries.heights[i], entries.flags[i], axis, aabb, dist, selection);
    }
    return dist;
  }

  /** What a shape's clip gives for a move too short to clip: see recordMiss. */
  static double defaultSample(SampleDefault selection) {
    return recordMiss(selection);
  }

  /**
   * Marks the selection, if any, with missValue() and returns resetValue() as the clipped
   * distance.
   */
  static double recordMiss(SampleDefault selection) {
    if (selection != null) selection.initialValue = missValue();
    return resetValue();
  }

  /**
   * Finds the first filled layer of the shape ahead of the box and shortens dist to reach it. For
   * a move of +0.5 with the box's max at 3.0 and a face at 3.2, the candidate is 0.2, and it is
   * kept only if forwardMin() allows it and it is below 0.5. Moving -0.5 from a min of 3.0 toward
   * a face at 2.9 gives -0.1, kept if it is at most upperMargin() and above -0.5.
   */
  private double clipEntry(int index, Vec3 offset, int i, int j, int k, int axis, BoundingBox aabb, double dist, SampleDefault selection) {
    if (isEntryDeleted(index)) return dist;
    if (Math.abs(dist) < sideMargin()) return recordMiss(selection);
    boolean movingPositive = dist > zeroLevel();
    double boundaryPlane = computeEntryLimit(index, offset, i, j, k, axis, aabb, movingPositive);
    // A NaN limit leaves the distance unchanged.
    if (Double.isNaN(boundaryPlane)) return dist;
    double nearEdge = movingPositive ? aabb.maxCoord(axis) : aabb.minCoord(axis);
    double candidateDist = boundaryPlane - nearEdge;
    // Only candidates that shorten the move are accepted, so clipping against several shapes keeps
    // the nearest face.
    boolean accept = movingPositive ? (candidateDist >= forwardMin() && candidateDist < dist) : (candidateDist <= upperMargin() && candidateDist > dist);
    if (!accept) return dist;
    dist = candidateDist;
    // The selection records the world plane that stopped the move, not the distance.
    if (selection != null) selection.initialValue = boundaryPlane;
    return dist;
  }

  /**
   * axisB and axisC are the two cross axes. The search covers only the shape rows that overlap the
   * box across them, and walks layers along the moving axis away from the box; the first filled
   * cell gives its near face. Returns missingCoord() when no layer blocks.
   */
  double computeEntryLimit(int chosenIndex, Vec3 offset, int i, int j, int k, int axis, BoundingBox aabb, boolean movingPositive) {
    int axisB = (axis + 1) % dimensionCount();
    int axisC = (axis + thirdAxis()) % axisCount();
    double offA = offset.component(axis);
    double offB = offset.component(axisB);
    double offC = offset.component(axisC);
    int i2 = axis == 0 ? i : axis == 1 ? j : k;
    int j2 = axisB == 0 ? i : axisB == 1 ? j : k;
    int k2 = axisC == 0 ? i : axisC == 1 ? j : k;
    double fixedB = aabb.maxCoord(axis);
    int searchMinA = computeBoundIndex(chosenIndex, axis, offA, i2, aabb.minCoord(axis) + sideMargin());
    int searchMaxA = computeBoundIndex(chosenIndex, axis, offA, i2, fixedB - lowerMargin());
    // The cross-axis ranges are clamped to the shape's segment count, since computeBoundIndex can
    // return -1 or the full count.
    int searchMinB = Math.max(0, computeBoundIndex(chosenIndex, axisB, offB, j2, aabb.minCoord(axisB) + upperMargin()));
    int searchMaxB = Math.min(getEntryIndex(chosenIndex, axisB), computeBoundIndex(chosenIndex, axisB, offB, j2, aabb.maxCoord(axisB) - upperMargin()) + 1);
    int searchMinC = Math.max(0, computeBoundIndex(chosenIndex, axisC, offC, k2, aabb.minCoord(axisC) + mergeMargin()));
    int searchMaxC = Math.min(getEntryIndex(chosenIndex, axisC), computeBoundIndex(chosenIndex, axisC, offC, k2, aabb.maxCoord(axisC) - sideMargin()) + 1);
    int count = getEntryIndex(chosenIndex, axis);
    if (movingPositive) {
      // Moving positive starts at the first layer past the box's far side, and a hit returns that
      // layer's lower bound.
      for (int ax1 = searchMaxA + 1; ax1 < count; ax1++) {
        for (int ax2 = searchMinB; ax2 < searchMaxB; ax2++) {
          for (int ax3 = searchMinC; ax3 < searchMaxC; ax3++) {
            int a = ax1, b = ax2, c = ax3;
            // Maps a along the moving axis, b along axisB and c along axisC into entryCollides'
            // (x, y, z) order: axis 0 gives (a, b, c), axis 1 gives (c, a, b), and any other gives
            // (b, c, a).
            int bx = switch (axis) { case 0 -> a; case 1 -> c; default -> b; };
            int by = switch (axis) { case 0 -> b; case 1 -> a; default -> c; };
            int bz = switch (axis) { case 0 -> c; case 1 -> b; default -> a; };
            if (entryCollides(chosenIndex, bx, by, bz)) return getEntryY(chosenIndex, axis, ax1) + offA + i2;
          }
        }
      }
    } else {
      // Moving negative walks down from the layer below the box's near side, and a hit returns
      // that layer's upper bound.
      for (int ax1 = searchMinA - 1; ax1 >= 0; ax1--) {
        for (int ax2 = searchMinB; ax2 < searchMaxB; ax2++) {
          for (int ax3 = searchMinC; ax3 < searchMaxC; ax3++) {
            int a = ax1, b = ax2, c = ax3;
            int bx = switch (axis) { case 0 -> a; case 1 -> c; default -> b; };
            int by = switch (axis) { case 0 -> b; case 1 -> a; default -> c; };
            int bz = switch (axis) { case 0 -> c; case 1 -> b; default -> a; };
            if (entryCollides(chosenIndex, bx, by, bz)) return getEntryY(chosenIndex, axis, ax1 + 1) + offA + i2;
          }
        }
      }
    }
    return missingCoord();
  }

  // Binary search for the last bound along the axis that is not above target.
  private int computeBoundIndex(int index, int axis, double entryOffset, int blockCoord, double target) {
    int from = 0;
    // There are count + 1 bounds to search, indices 0 to count.
    int remaining = getEntryIndex(index, axis) + 1 - from;
    while (remaining > 0) {
      int half = remaining / pairValue();
      int mid = from + half;
      if (target < getEntryY(index, axis, mid) + entryOffset + blockCoord) {
        remaining = half;
      } else {
        from = mid + 1;
        remaining -= half + 1;
      }
    }
    // A target below bound 0 yields -1, which the cross-axis callers clamp with Math.max(0, ...).
    return from - 1;
  }

  /**
   * Returns every bound of one entry along the axis in world coordinates, count + 1 values in the
   * shape's own order.
   */
  double[] sampleCoords(RouteBuffer entries, int targetIndex, int axis) {
    int index = entries.keys[targetIndex];
    double entryCoord = entries.nodes[targetIndex].component(axis);
    int i = entries.depths[targetIndex];
    int j = entries.heights[targetIndex];
    int k = entries.flags[targetIndex];
    int blockCoord = axis == 0 ? i : axis == 1 ? j : k;
    double[] out = new double[getEntryIndex(index, axis) + 1];
    for (int i2 = 0; i2 < out.length; i2++) out[i2] = getEntryY(index, axis, i2) + entryCoord + blockCoord;
    return out;
  }

  public double[] move(double dx, double dy, double dz, BoundingBox aabb, RouteBuffer entries) {
    return move(dx, dy, dz, aabb, entries, null);
  }

  /**
   * True when the motion's squared length differs from zeroBase(); moveWithStep scans for shapes
   * only in that case.
   */
  static boolean isNotNaN(double x, double y, double z) {
    return MathHelper.lengthSquared(x, y, z) != zeroBase();
  }

  /**
   * Clips each axis against the box as already moved on the earlier axes, so a blocked vertical
   * move changes where the horizontal axes are tested. With no shapes and no listener the request
   * is returned unchanged at once.
   */
  public double[] move(double dx, double dy, double dz, BoundingBox aabb, RouteBuffer entries, MoveListener listener) {
    boolean empty = entries.count == 0 && entries.entries.isEmpty();
    if (empty && listener == null) {
      double[] out = new double[resultLength()];
      out[0] = dx;
      out[1] = dy;
      out[lastAxis()] = dz;
      return out;
    }
    double moveX = zeroBase();
    double moveY = zeroLevel();
    double moveZ = resetValue();
    // the vertical axis goes first, then the axis with the larger motion
    int[] order = new int[axisCount()];
    // Y is always first; the remaining order depends only on whether |dx| is smaller than |dz|.
    if (Math.abs(dx) < Math.abs(dz)) {
      order[0] = 1;
      order[1] = boundCount();
      order[lastAxis()] = 0;
    } else {
      order[0] = 1;
      order[1] = 0;
      order[boundCount()] = lastAxis();
    }
    for (int axis : order) {
      double wanted = axis == 0 ? dx : axis == 1 ? dy : dz;
      if (wanted != zeroLevel()) {
        SampleDefault selection = listener == null ? null : new SampleDefault();
        // With no shapes the wanted distance is allowed in full, but the listener still sees every
        // axis.
        double allowed = empty ? wanted : clipAxis(axis, aabb.translate(moveX, moveY, moveZ), entries, wanted, selection);
        // The listener gets the move made so far, the wanted and allowed distances, and the plane
        // that stopped it, or missValue() when there are no shapes.
        if (listener != null) listener.onAxis(axis, new Vec3(moveX, moveY, moveZ), wanted, allowed, empty ? missValue() : selection.initialValue);
        if (axis == 0) moveX = allowed;
        else if (axis == 1) moveY = allowed;
        else moveZ = allowed;
      } else if (listener != null) {
        // An axis with nothing requested is not clipped; the listener gets resetValue() and
        // missingCoord() for it.
        listener.onAxis(axis, new Vec3(moveX, moveY, moveZ), wanted, resetValue(), missingCoord());
      }
    }
    double[] out = new double[resultLength()];
    out[0] = empty ? dx : moveX;
    out[1] = empty ? dy : moveY;
    out[lastAxis()] = empty ? dz : moveZ;
    return out;
  }

  public double[] moveWithStep(double dx, double dy, double dz, BoundingBox box, float stepHeight, boolean forceStep) {
    return moveWithStep(dx, dy, dz, box, stepHeight, forceStep, null);
  }

  /**
   * Clips a move, then retries it at raised heights when the horizontal part was blocked. Step
   * height applies only if the entity's bounds source allows stepping, and region grids are
   * collected over a reach that includes the step height so tryStepUp can reuse them.
   */
  public double[] moveWithStep(double dx, double dy, double dz, BoundingBox box, float stepHeight, boolean forceStep, MoveListener listener) {
    boolean moving = isNotNaN(dx, dy, dz);
    float step = entity != null && entity.getBoundsSource().canStepUp() ? stepHeight : noStep();
    if (listener != null) listener.onStepHeight(step);
    List regionGrids = List.of();
    if (moving) {
      BoundingBox reach = box.stretch(dx, dy, dz);
      if (step != noStep()) reach = reach.stretch(zeroLevel(), step, resetValue());
      regionGrids = collectEntries(reach);
    }
    double[] moved;
    if (moving) {
      // Block shapes for the plain move come from the box stretched by the motion alone; the step
      // region is scanned later in tryStepUp.
      RouteBuffer buffer = collectShapes(box.stretch(dx, dy, dz));
      buffer.entries = regionGrids;
      moved = move(dx, dy, dz, box, buffer, listener);
    } else {
      // A zero move skips all scanning and returns the request as is.
      moved = new double[dimensionCount()];
      moved[0] = dx;
      moved[1] = dy;
      moved[thirdAxis()] = dz;
    }
    if (listener != null) listener.onResult(moved);
    boolean xChanged = dx != moved[0];
    boolean yChanged = dy != moved[1];
    // Each changed flag means that axis was clipped; landed needs a clipped downward move.
    boolean zChanged = dz != moved[pairValue()];
    boolean landed = yChanged && dy < zeroLevel();
    // A step is tried only when it exceeds stepMinimum(), the entity landed or the caller forces
    // it, and an X or Z component was clipped.
    if (step > stepMinimum() && (landed || forceStep) && (xChanged || zChanged)) {
      return tryStepUp(dx, dz, box, moved, step, landed, regionGrids, listener);
    }
    return moved;
  }

  /**
   * After a landing the step search starts from where the fall stopped, not from the original box.
   */
  static BoundingBox liftBox(BoundingBox box, double dy, boolean landed) {
    return landed ? box.translate(zeroBase(), dy, zeroLevel()) : box;
  }

  /**
   * A landed box is stretched only by the motion and step height; otherwise it is stretched by
   * stepLift() on Y as well.
   */
  static BoundingBox stepBox(BoundingBox box, double dx, double dz, float stepHeight, boolean landed) {
    BoundingBox reach = box.stretch(dx, stepHeight, dz);
    return landed ? reach : reach.stretch(zeroBase(), stepLift(), resetValue());
  }

  /**
   * Tries the candidate heights in the order stepHeights gives, and keeps the first attempt whose
   * squared horizontal travel beats the plain move's. If none does, the plain clipped move is
   * returned.
   */
  private double[] tryStepUp(double dx, double dz, BoundingBox box, double[] moved, float stepHeight, boolean landed, List regionGrids, MoveListener listener) {
    BoundingBox base = liftBox(box, moved[1], landed);
    RouteBuffer buffer = collectShapes(stepBox(base, dx, dz, stepHeight, landed));
    buffer.entries = regionGrids;
    float[] heights = stepHeights(base, buffer, stepHeight, (float) moved[1]);
    if (listener != null) listener.onStepSearch(stepHeight, landed, heights, allYCoords(buffer), base.minY());
    double horizontal = moved[0] * moved[0] + moved[boundCount()] * moved[lastAxis()];
    for (int i = 0; i < heights.length; i++) {
      if (listener != null) listener.onStepAttempt(i);
      double[] attempt = move(dx, heights[i], dz, base, buffer, listener);
      if (attempt[0] * attempt[0] + attempt[thirdAxis()] * attempt[pairValue()] > horizontal) {
        // lift is how far base sits below box, so the reported Y is measured from the original
        // box: if the base was lowered by 0.2, an attempt rising 0.5 reports 0.3.
        double lift = box.minY() - base.minY();
        if (listener != null) listener.onStepAccepted(i);
        double[] out = new double[resultLength()];
        out[0] = attempt[0];
        out[1] = attempt[1] - lift;
        out[lastAxis()] = attempt[thirdAxis()];
        return out;
      }
    }
    return moved;
  }

  /**
   * Gathers the Y bounds of every region grid and shape in the buffer as candidate heights, with
   * the sampler bounded by the base's minY, the step height and the Y already moved. A false from
   * addSample stops that shape's bounds early.
   */
  private float[] stepHeights(BoundingBox box, RouteBuffer buffer, float stepHeight, float movedY) {
    DistinctSampler heights = new DistinctSampler(box.minY(), stepHeight, movedY, stats);
    for (CandidateShape grid : (List<CandidateShape>) buffer.entries) {
      for (int i = 0; i <= grid.cellCount(1) && heights.addSample(grid.coordinate(1, i)); i++) {}
    }
    for (int i = 0; i < buffer.count; i++) {
      int key = buffer.keys[i];
      for (int i2 = 0; i2 <= getEntryIndex(key, 1); i2++) {
        // Cached and block shapes are shifted by their offset and cell row to give world Y values.
        double nodeY = buffer.nodes[i].y();
        int blockY = buffer.heights[i];
        if (!heights.addSample(getEntryY(key, 1, i2) + nodeY + blockY)) break;
      }
    }
    return heights.getSortedValues();
  }

  /**
   * Counts first so one array holds every Y bound, in the same order stepHeights reads them; only
   * the listener receives it.
   */
  private double[] allYCoords(RouteBuffer buffer) {
    int total = 0;
    for (CandidateShape grid : (List<CandidateShape>) buffer.entries) total += grid.cellCount(1) + 1;
    for (int i = 0; i < buffer.count; i++) total += getEntryIndex(buffer.keys[i], 1) + 1;
    double[] out = new double[total];
    int next = 0;
    for (CandidateShape grid : (List<CandidateShape>) buffer.entries) {
      for (int i = 0; i <= grid.cellCount(1); i++) out[next++] = grid.coordinate(1, i);
    }
    for (int i = 0; i < buffer.count; i++) {
      for (double d : sampleCoords(buffer, i, 1)) out[next++] = d;
    }
    return out;
  }

  // Encoded constants, decoded on first use and cached in Linkage.cells.

  private static double lowerMargin() {
    // Each getter owns a fixed cell. An empty cell is filled by resolving through
    // Linkage.constant, and a LinkageError is stored in its place, so a failed constant throws the
    // same error on every later call.
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        linked = Linkage.keep(0,
            Linkage.constant(numberBootstrap(), MethodHandles.lookup(), "", double.class, 4480478493595007689L,
                -875533621), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(0, null, error);
      }
    }
    return (double) linked.get();
  }

  /**
   * Finds the static method "a" on ConstantDecoder with the numeric bootstrap type and caches the
   * handle in cell 1; reflective failures are turned into LinkageErrors by failure.
   */
  private static MethodHandle numberBootstrap() {
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        linked = Linkage.keep(1, MethodHandles.lookup().findStatic(ConstantDecoder.class, "a", numberBootstrapType()), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(1, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(1, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  /**
   * Lookup, name, class, a long and an int, returning Object; the number constants pass arguments
   * in this order.
   */
  private static MethodType numberBootstrapType() {
    Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class};
    return MethodType.methodType(Object.class, parameters);
  }

  /**
   * Read only by SPEED_FACTOR; the result is converted to float by the identity handle in
   * constant.
   */
  private static float speedFactorValue() {
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        linked = Linkage.keep(2,
            Linkage.constant(numberBootstrap(), MethodHandles.lookup(), "", float.class, -5089477605324253643L,
                -265339816), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(2, null, error);
      }
    }
    return (float) linked.get();
  }

  /**
   * Uses the text bootstrap, whose fourth argument is a String instead of a long.
   */
  private static String emptyTagText() {
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
      try {
        linked = Linkage.keep(3,
            Linkage.constant(textBootstrap(), MethodHandles.lookup(), "", String.class,
                "", -2049555132), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(3, null, error);
      }
    }
    return (String) linked.get();
  }

  /**
   * Same search as numberBootstrap but for the String-taking signature, cached in cell 4.
   */
  private static MethodHandle textBootstrap() {
    Linkage linked = Linkage.cells.get(4);
    if (linked == null) {
      try {
        linked = Linkage.keep(4, MethodHandles.lookup().findStatic(ConstantDecoder.class, "a", textBootstrapType()), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(4, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(4, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  /**
   * Same leading parameters as the numeric type, but the fourth is a String and the result is a
   * String.
   */
  private static MethodType textBootstrapType() {
    Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, String.class, int.class};
    return MethodType.methodType(String.class, parameters);
  }

  private static String defaultTagText() {
    Linkage linked = Linkage.cells.get(5);
    if (linked == null) {
      try {
        linked = Linkage.keep(5,
            Linkage.constant(textBootstrap(), MethodHandles.lookup(), "", String.class,
                "", -1675319306), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(5, null, error);
      }
    }
    return (String) linked.get();
  }

  /**
   * Read only by TINY.
   */
  private static double tinyValue() {
    Linkage linked = Linkage.cells.get(6);
    if (linked == null) {
      try {
        linked = Linkage.keep(6,
            Linkage.constant(numberBootstrap(), MethodHandles.lookup(), "", double.class, -7026093541049168171L,
                470260255), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(6, null, error);
      }
    }
    return (double) linked.get();
  }

  /**
   * Added to the cell coordinate in toWorldCoord, and used as the Z extent of a full cell in
   * visitCollisions, X in blockPasses and Y in isFaceBlocked.
   */
  private static double cellSpan() {
    Linkage linked = Linkage.cells.get(11);
    if (linked == null) {
      try {
        linked = Linkage.keep(11,
            Linkage.constant(numberBootstrap(), MethodHandles.lookup(), "", double.class, 3264310148636369651L,
                81211636), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(11, null, error);
      }
    }
    return (double) linked.get();
  }

  /**
   * Subtracted in toWorldCoord.
   */
  private static double worldCoordShift() {
    Linkage linked = Linkage.cells.get(12);
    if (linked == null) {
      try {
        linked = Linkage.keep(12,
            Linkage.constant(numberBootstrap(), MethodHandles.lookup(), "", double.class, -7079818911153883497L,
                -1209519128), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(12, null, error);
      }
    }
    return (double) linked.get();
  }

  /**
   * Subtracted in toBoundary.
   */
  private static double boundaryShift() {
    Linkage linked = Linkage.cells.get(13);
    if (linked == null) {
      try {
        linked = Linkage.keep(13,
            Linkage.constant(numberBootstrap(), MethodHandles.lookup(), "", double.class, -5144208145324970367L,
                1808478255), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(13, null, error);
      }
    }
    return (double) linked.get();
  }

  /**
   * Flag bit that routes a state to the named-block handling in resolveBlockStep and resolveEntry.
   */
  private static int customShapeFlag() {
    Linkage linked = Linkage.cells.get(14);
    if (linked == null) {
      try {
        linked = Linkage.keep(14,
            Linkage.constant(numberBootstrap(), MethodHandles.lookup(), "", int.class, -4166096972128491805L,
                -1043499697), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(14, null, error);
      }
    }
    return (int) linked.get();
  }

  /**
   * Name that selects the step branch of resolveBlockStep.
   */
  private static String stepBlockName() {
    Linkage linked = Linkage.cells.get(15);
    if (linked == null) {
      try {
        linked = Linkage.keep(15,
            Linkage.constant(textBootstrap(), MethodHandles.lookup(), "", String.class,
                "", 901723191), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(15, null, error);
      }
    }
    return (String) linked.get();
  }

  /**
   * The Viewport low value for a step block when stepUp is off or the entity is grounded.
   */
  private static double stepFallbackLow() {
    Linkage linked = Linkage.cells.get(16);
    if (linked == null) {
      try {
        linked = Linkage.keep(16,
            Linkage.constant(numberBootstrap(), MethodHandles.lookup(), "", double.class, 4096563800841126566L,
                599156391), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(16, null, error);
      }
    }
    return (double) linked.get();
  }

  /**
   * Returned by computeEntryLimit when nothing blocks, starts the slice merge in computeSlice, and
   * is reported for axes that were not moved.
   */
  private static double missingCoord() {
    Linkage linked = Linkage.cells.get(17);
    if (linked == null) {
      try {
        linked = Linkage.keep(17,
            Linkage.constant(numberBootstrap(), MethodHandles.lookup(), "", double.class, -508240639680724860L,
                -479189404), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(17, null, error);
      }
    }
    return (double) linked.get();
  }

  /**
   * Vertical velocity above this picks the rising shape.
   */
  private static double riseThreshold() {
    Linkage linked = Linkage.cells.get(18);
    if (linked == null) {
      try {
        linked = Linkage.keep(18,
            Linkage.constant(numberBootstrap(), MethodHandles.lookup(), "", double.class, -1809313211992509811L,
                1080411571), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(18, null, error);
      }
    }
    return (double) linked.get();
  }

  /**
   * Name that selects the climb branch of resolveBlockStep.
   */
  private static String climbBlockName() {
    Linkage linked = Linkage.cells.get(19);
    if (linked == null) {
      try {
        linked = Linkage.keep(19,
            Linkage.constant(textBootstrap(), MethodHandles.lookup(), "", String.class,
                "", -1305350114), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(19, null, error);
      }
    }
    return (String) linked.get();
  }

  /**
   * Flag bit giving the climb block its extra bound and lower shape.
   */
  private static int extraBoundFlag() {
    Linkage linked = Linkage.cells.get(20);
    if (linked == null) {
      try {
        linked = Linkage.keep(20,
            Linkage.constant(numberBootstrap(), MethodHandles.lookup(), "", int.class, -1294368321530168589L,
                -1577528883), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(20, null, error);
      }
    }
    return (int) linked.get();
  }

  /**
   * The Viewport low value for a climb block when the entity is grounded.
   */
  private static double groundedLow() {
    Linkage linked = Linkage.cells.get(21);
    if (linked == null) {
      try {
        linked = Linkage.keep(21,
            Linkage.constant(numberBootstrap(), MethodHandles.lookup(), "", double.class, 4112735396770085576L,
                1629077131), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(21, null, error);
      }
    }
    return (double) linked.get();
  }

  /**
   * Written into a selection by recordMiss, and used as the climb Viewport's upper value when the
   * block has no extra bound.
   */
  private static double missValue() {
    Linkage linked = Linkage.cells.get(22);
    if (linked == null) {
      try {
        linked = Linkage.keep(22,
            Linkage.constant(numberBootstrap(), MethodHandles.lookup(), "", double.class, -3030884076075361787L,
                1312778875), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(22, null, error);
      }
    }
    return (double) linked.get();
  }

  /**
   * Suffix that sends a custom state to the per-cell ShapeFlags path in resolveEntry.
   */
  private static String shapeSuffix() {
    Linkage linked = Linkage.cells.get(23);
    if (linked == null) {
      try {
        linked = Linkage.keep(23,
            Linkage.constant(textBootstrap(), MethodHandles.lookup(), "", String.class, "",
                1190898585), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(23, null, error);
      }
    }
    return (String) linked.get();
  }

  /**
   * XOR mask used by resolveEntry on the slot it returns, and by getEntryX and getEntryOffset.
   */
  private static int keyFlip() {
    Linkage linked = Linkage.cells.get(24);
    if (linked == null) {
      try {
        linked = Linkage.keep(24,
            Linkage.constant(numberBootstrap(), MethodHandles.lookup(), "", int.class, -9079533559691599893L,
                1057065537), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(24, null, error);
      }
    }
    return (int) linked.get();
  }

  /**
   * Name that sends a custom state to the per-cell Sample2 path.
   */
  private static String gridBlockName() {
    Linkage linked = Linkage.cells.get(25);
    if (linked == null) {
      try {
        linked = Linkage.keep(25,
            Linkage.constant(textBootstrap(), MethodHandles.lookup(), "", String.class,
                "", -170067249), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(25, null, error);
      }
    }
    return (String) linked.get();
  }

  /**
   * The light value getBlockIndex maps to state 0, and the mask used by getEntryIndex and
   * isEntrySolid.
   */
  private static int slotFlip() {
    Linkage linked = Linkage.cells.get(26);
    if (linked == null) {
      try {
        linked = Linkage.keep(26,
            Linkage.constant(numberBootstrap(), MethodHandles.lookup(), "", int.class, 214803005209419252L,
                -1243371648), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(26, null, error);
      }
    }
    return (int) linked.get();
  }

  /**
   * The sampled value visitCollisions skips, and the mask used by getEntryY, getEntryZ and
   * getEntryFlags.
   */
  private static int indexFlip() {
    Linkage linked = Linkage.cells.get(27);
    if (linked == null) {
      try {
        linked = Linkage.keep(27,
            Linkage.constant(numberBootstrap(), MethodHandles.lookup(), "", int.class, 1508326176654279085L,
                717486546), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(27, null, error);
      }
    }
    return (int) linked.get();
  }

  /**
   * Mask used by addEntity, isEntryDeleted and entryCollides.
   */
  private static int entryFlip() {
    Linkage linked = Linkage.cells.get(28);
    if (linked == null) {
      try {
        linked = Linkage.keep(28,
            Linkage.constant(numberBootstrap(), MethodHandles.lookup(), "", int.class, 6224591193602694325L,
                1655121983), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(28, null, error);
      }
    }
    return (int) linked.get();
  }

  /**
   * Starting factor in volumeOf and the X extent of a full cell in visitCollisions.
   */
  private static double unitSpan() {
    Linkage linked = Linkage.cells.get(29);
    if (linked == null) {
      try {
        linked = Linkage.keep(29,
            Linkage.constant(numberBootstrap(), MethodHandles.lookup(), "", double.class, -5279446442148066673L,
                528475333), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(29, null, error);
      }
    }
    return (double) linked.get();
  }

  /**
   * Loop bound in volumeOf, the active scan limit, the flag an active scan requires, the corner
   * edge count and the Z slot in result arrays.
   */
  private static int lastAxis() {
    Linkage linked = Linkage.cells.get(30);
    if (linked == null) {
      try {
        linked = Linkage.keep(30,
            Linkage.constant(numberBootstrap(), MethodHandles.lookup(), "", int.class, -7903003963468689396L,
                -404031202), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(30, null, error);
      }
    }
    return (int) linked.get();
  }

  /**
   * Margin applied to a box's upper bounds and to near-zero distance checks.
   */
  private static double upperMargin() {
    Linkage linked = Linkage.cells.get(31);
    if (linked == null) {
      try {
        linked = Linkage.keep(31,
            Linkage.constant(numberBootstrap(), MethodHandles.lookup(), "", double.class, 6723554476298858308L,
                -1310370422), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(31, null, error);
      }
    }
    return (double) linked.get();
  }

  /**
   * Floor pad in sizeAlong and the per-cell increment of cellsScanned.
   */
  private static long countStep() {
    Linkage linked = Linkage.cells.get(32);
    if (linked == null) {
      try {
        linked = Linkage.keep(32,
            Linkage.constant(numberBootstrap(), MethodHandles.lookup(), "", long.class, 1375781988674521816L,
                657697540), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(32, null, error);
      }
    }
    return (long) linked.get();
  }

  /**
   * Margin on a box's lower side in collidesEntry and on the shape side in computeSlice's
   * ordering.
   */
  private static double sideMargin() {
    Linkage linked = Linkage.cells.get(33);
    if (linked == null) {
      try {
        linked = Linkage.keep(33,
            Linkage.constant(numberBootstrap(), MethodHandles.lookup(), "", double.class, -1633643162833271745L,
                -399407099), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(33, null, error);
      }
    }
    return (double) linked.get();
  }

  /**
   * Pad added to the upper floor in sizeAlong.
   */
  private static long spanPad() {
    Linkage linked = Linkage.cells.get(34);
    if (linked == null) {
      try {
        linked = Linkage.keep(34,
            Linkage.constant(numberBootstrap(), MethodHandles.lookup(), "", long.class, -3832145955789090456L,
                -1995168261), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(34, null, error);
      }
    }
    return (long) linked.get();
  }

  /**
   * Final term added in sizeAlong.
   */
  private static long spanExtra() {
    Linkage linked = Linkage.cells.get(35);
    if (linked == null) {
      try {
        linked = Linkage.keep(35,
            Linkage.constant(numberBootstrap(), MethodHandles.lookup(), "", long.class, -4397136774663730592L,
                802574278), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(35, null, error);
      }
    }
    return (long) linked.get();
  }

  /**
   * Margin that merges close bounds in computeSlice and widens the scanned X and Z range.
   */
  private static double mergeMargin() {
    Linkage linked = Linkage.cells.get(36);
    if (linked == null) {
      try {
        linked = Linkage.keep(36,
            Linkage.constant(numberBootstrap(), MethodHandles.lookup(), "", double.class, -5869875645293858963L,
                -874445548), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(36, null, error);
      }
    }
    return (double) linked.get();
  }

  /**
   * Scan mode passed to the world's pre-check for active scans.
   */
  private static int activeScanMode() {
    Linkage linked = Linkage.cells.get(37);
    if (linked == null) {
      try {
        linked = Linkage.keep(37,
            Linkage.constant(numberBootstrap(), MethodHandles.lookup(), "", int.class, -8501965051083765790L,
                901910201), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(37, null, error);
      }
    }
    return (int) linked.get();
  }

  /**
   * Flag bit required for single-axis edge cells, and the passive scan mode.
   */
  private static int edgeShapeFlag() {
    Linkage linked = Linkage.cells.get(38);
    if (linked == null) {
      try {
        linked = Linkage.keep(38,
            Linkage.constant(numberBootstrap(), MethodHandles.lookup(), "", int.class, 3972058074875844392L,
                1765933835), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(38, null, error);
      }
    }
    return (int) linked.get();
  }

  /**
   * Axis limit passed to the world's pre-check for passive scans.
   */
  private static int passiveScanLimit() {
    Linkage linked = Linkage.cells.get(39);
    if (linked == null) {
      try {
        linked = Linkage.keep(39,
            Linkage.constant(numberBootstrap(), MethodHandles.lookup(), "", int.class, -4604276355952285996L,
                -201152792), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(39, null, error);
      }
    }
    return (int) linked.get();
  }

  /**
   * Size of the axis order in move, the edge count that skips a cell, and the modulus for axisC.
   */
  private static int axisCount() {
    Linkage linked = Linkage.cells.get(40);
    if (linked == null) {
      try {
        linked = Linkage.keep(40,
            Linkage.constant(numberBootstrap(), MethodHandles.lookup(), "", int.class, -3590303007621918182L,
                1626521480), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(40, null, error);
      }
    }
    return (int) linked.get();
  }

  /**
   * Shift that turns a cell X into its section X.
   */
  private static int sectionShiftX() {
    Linkage linked = Linkage.cells.get(41);
    if (linked == null) {
      try {
        linked = Linkage.keep(41,
            Linkage.constant(numberBootstrap(), MethodHandles.lookup(), "", int.class, -8906581661263643977L,
                1969646541), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(41, null, error);
      }
    }
    return (int) linked.get();
  }

  /**
   * Shift that turns a cell Z into its section Z.
   */
  private static int sectionShiftZ() {
    Linkage linked = Linkage.cells.get(42);
    if (linked == null) {
      try {
        linked = Linkage.keep(42,
            Linkage.constant(numberBootstrap(), MethodHandles.lookup(), "", int.class, -449882198009541234L,
                -1176929815), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(42, null, error);
      }
    }
    return (int) linked.get();
  }

  /**
   * Flag bit that sets hasActive during an active scan.
   */
  private static int activeFlag() {
    Linkage linked = Linkage.cells.get(43);
    if (linked == null) {
      try {
        linked = Linkage.keep(43,
            Linkage.constant(numberBootstrap(), MethodHandles.lookup(), "", int.class, 6510697759672080325L,
                1849309043), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(43, null, error);
      }
    }
    return (int) linked.get();
  }

  /**
   * Only this block name is tested in cells lying in the outer layer on lastAxis() axes.
   */
  private static String cornerBlockName() {
    Linkage linked = Linkage.cells.get(44);
    if (linked == null) {
      try {
        linked = Linkage.keep(44,
            Linkage.constant(textBootstrap(), MethodHandles.lookup(), "", String.class,
                "", -1451878056), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(44, null, error);
      }
    }
    return (String) linked.get();
  }

  /**
   * Flag bit that forces the detailed shape test in visitCollisions.
   */
  private static int offsetShapeFlag() {
    Linkage linked = Linkage.cells.get(45);
    if (linked == null) {
      try {
        linked = Linkage.keep(45,
            Linkage.constant(numberBootstrap(), MethodHandles.lookup(), "", int.class, 8078644147438586398L,
                518362143), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(45, null, error);
      }
    }
    return (int) linked.get();
  }

  /**
   * Y extent of a full cell in visitCollisions and X extent in isFaceBlocked.
   */
  private static double cellHeight() {
    Linkage linked = Linkage.cells.get(46);
    if (linked == null) {
      try {
        linked = Linkage.keep(46,
            Linkage.constant(numberBootstrap(), MethodHandles.lookup(), "", double.class, 7235028280827388967L,
                -1450706459), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(46, null, error);
      }
    }
    return (double) linked.get();
  }

  /**
   * Divisor in computeBoundIndex, the flag an overlay cell needs in an active scan, and an array
   * index in the step code.
   */
  private static int pairValue() {
    Linkage linked = Linkage.cells.get(47);
    if (linked == null) {
      try {
        linked = Linkage.keep(47,
            Linkage.constant(numberBootstrap(), MethodHandles.lookup(), "", int.class, -7126130625393789706L,
                1981299809), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(47, null, error);
      }
    }
    return (int) linked.get();
  }

  /**
   * Number of box bounds merged in computeSlice, an edge count in blockPasses and an index in
   * move's axis order.
   */
  private static int boundCount() {
    Linkage linked = Linkage.cells.get(48);
    if (linked == null) {
      try {
        linked = Linkage.keep(48,
            Linkage.constant(numberBootstrap(), MethodHandles.lookup(), "", int.class, 2322979754823921219L,
                1930255655), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(48, null, error);
      }
    }
    return (int) linked.get();
  }

  /**
   * The block name an overlay cell must have when its edge count equals boundCount().
   */
  private static String edgeBlockName() {
    Linkage linked = Linkage.cells.get(49);
    if (linked == null) {
      try {
        linked = Linkage.keep(49,
            Linkage.constant(textBootstrap(), MethodHandles.lookup(), "", String.class,
                "", 10513519), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(49, null, error);
      }
    }
    return (String) linked.get();
  }

  /**
   * Flag bit that makes an overlay cell pass with no box test.
   */
  private static int fullBlockFlag() {
    Linkage linked = Linkage.cells.get(50);
    if (linked == null) {
      try {
        linked = Linkage.keep(50,
            Linkage.constant(numberBootstrap(), MethodHandles.lookup(), "", int.class, 6921427991674002527L,
                1378696392), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(50, null, error);
      }
    }
    return (int) linked.get();
  }

  /**
   * Flag bit that forces the detailed shape test for overlay cells.
   */
  private static int offsetFlag() {
    Linkage linked = Linkage.cells.get(51);
    if (linked == null) {
      try {
        linked = Linkage.keep(51,
            Linkage.constant(numberBootstrap(), MethodHandles.lookup(), "", int.class, 3569009464992111638L,
                1587970807), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(51, null, error);
      }
    }
    return (int) linked.get();
  }

  /**
   * Y extent of a full cell in blockPasses and Z extent in isFaceBlocked.
   */
  private static double cellDepth() {
    Linkage linked = Linkage.cells.get(52);
    if (linked == null) {
      try {
        linked = Linkage.keep(52,
            Linkage.constant(numberBootstrap(), MethodHandles.lookup(), "", double.class, -845215910500975254L,
                -1911085503), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(52, null, error);
      }
    }
    return (double) linked.get();
  }

  /**
   * Added to shapeTests for each collidesEntry call.
   */
  private static long probeStep() {
    Linkage linked = Linkage.cells.get(53);
    if (linked == null) {
      try {
        linked = Linkage.keep(53,
            Linkage.constant(numberBootstrap(), MethodHandles.lookup(), "", long.class, 2852311849008959011L,
                435333058), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(53, null, error);
      }
    }
    return (long) linked.get();
  }

  /**
   * Loop bound of the quick reject in collidesEntry, modulus for axisB, and the result length for
   * a zero move.
   */
  private static int dimensionCount() {
    Linkage linked = Linkage.cells.get(54);
    if (linked == null) {
      try {
        linked = Linkage.keep(54,
            Linkage.constant(numberBootstrap(), MethodHandles.lookup(), "", int.class, -1733345423036113030L,
                120597525), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(54, null, error);
      }
    }
    return (int) linked.get();
  }

  /**
   * Axis index for the third slice in collidesEntry, the offset for axisC, and an index into
   * result arrays.
   */
  private static int thirdAxis() {
    Linkage linked = Linkage.cells.get(55);
    if (linked == null) {
      try {
        linked = Linkage.keep(55,
            Linkage.constant(numberBootstrap(), MethodHandles.lookup(), "", int.class, 1804717602670697896L,
                1960077337), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(55, null, error);
      }
    }
    return (int) linked.get();
  }

  /**
   * Returned by recordMiss and used as the starting Z move in move.
   */
  private static double resetValue() {
    Linkage linked = Linkage.cells.get(56);
    if (linked == null) {
      try {
        linked = Linkage.keep(56,
            Linkage.constant(numberBootstrap(), MethodHandles.lookup(), "", double.class, 2151139113929996274L,
                1818165163), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(56, null, error);
      }
    }
    return (double) linked.get();
  }

  /**
   * Sign threshold for moving positive, the starting Y move, and the test for an axis with nothing
   * requested.
   */
  private static double zeroLevel() {
    Linkage linked = Linkage.cells.get(57);
    if (linked == null) {
      try {
        linked = Linkage.keep(57,
            Linkage.constant(numberBootstrap(), MethodHandles.lookup(), "", double.class, 6460845622664187999L,
                581052962), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(57, null, error);
      }
    }
    return (double) linked.get();
  }

  /**
   * Smallest forward distance clipEntry accepts.
   */
  private static double forwardMin() {
    Linkage linked = Linkage.cells.get(58);
    if (linked == null) {
      try {
        linked = Linkage.keep(58,
            Linkage.constant(numberBootstrap(), MethodHandles.lookup(), "", double.class, 6539927278494726989L,
                1419784126), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(58, null, error);
      }
    }
    return (double) linked.get();
  }

  /**
   * Starting X move, the squared-length test in the zero-move check, and the X shift in liftBox.
   */
  private static double zeroBase() {
    Linkage linked = Linkage.cells.get(59);
    if (linked == null) {
      try {
        linked = Linkage.keep(59,
            Linkage.constant(numberBootstrap(), MethodHandles.lookup(), "", double.class, -3724459736947943657L,
                -420719076), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(59, null, error);
      }
    }
    return (double) linked.get();
  }

  /**
   * Length of the result arrays from move and tryStepUp.
   */
  private static int resultLength() {
    Linkage linked = Linkage.cells.get(60);
    if (linked == null) {
      try {
        linked = Linkage.keep(60,
            Linkage.constant(numberBootstrap(), MethodHandles.lookup(), "", int.class, -5295945539036329200L,
                -845734570), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(60, null, error);
      }
    }
    return (int) linked.get();
  }

  /**
   * Step height used when the entity cannot step; moveWithStep skips the step reach when it
   * applies.
   */
  private static float noStep() {
    Linkage linked = Linkage.cells.get(61);
    if (linked == null) {
      try {
        linked = Linkage.keep(61,
            Linkage.constant(numberBootstrap(), MethodHandles.lookup(), "", float.class, 5874677094905174692L,
                -420719076), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(61, null, error);
      }
    }
    return (float) linked.get();
  }

  /**
   * A step height must exceed this before tryStepUp runs.
   */
  private static float stepMinimum() {
    Linkage linked = Linkage.cells.get(62);
    if (linked == null) {
      try {
        linked = Linkage.keep(62,
            Linkage.constant(numberBootstrap(), MethodHandles.lookup(), "", float.class, 2554407291627343268L,
                581052962), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(62, null, error);
      }
    }
    return (float) linked.get();
  }

  /**
   * Extra Y stretch of the step box when the entity did not land.
   */
  private static double stepLift() {
    Linkage linked = Linkage.cells.get(63);
    if (linked == null) {
      try {
        linked = Linkage.keep(63,
            Linkage.constant(numberBootstrap(), MethodHandles.lookup(), "", double.class, -7591915643754389292L,
                703598852), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(63, null, error);
      }
    }
    return (double) linked.get();
  }

  /** Per-slot cache of resolved constants, or of the linkage error hit while resolving them. */
  private static final class Linkage {
    /**
     * One cell per getter index; compareAndSet in keep makes the first resolution stored win if
     * threads race.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(64);
    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * Stores only into an empty cell and then returns whatever the cell holds, so a thread that
     * loses the race uses the winner's value or error.
     */
    static Linkage keep(int cell, Object value, LinkageError error) {
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }

    /**
     * A stored error is thrown again on every call, so a failed constant fails each time it is
     * read.
     */
    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * Calls the bootstrap, requires a CallSite whose target type equals the third argument, and
     * wraps any non-Error throwable in BootstrapMethodError.
     */
    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        Object made = bootstrap.invokeWithArguments(arguments);
        if (!(made instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
          throw new WrongMethodTypeException();
        }
        return made;
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    /**
     * Requires a bootstrap with at least two parameters whose first is a Lookup. Its result goes
     * through an identity handle for the class in the third argument, so a value of the wrong type
     * fails there; any non-Error throwable is wrapped in BootstrapMethodError.
     */
    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    /**
     * Reuses a LinkageError cause if there is one; otherwise it maps access, missing-method and
     * missing-field exceptions to their matching errors, and anything else to
     * IncompatibleClassChangeError.
     */
    static LinkageError failure(ReflectiveOperationException thrown) {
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
      // The new error's cause is the exception's own cause when set, otherwise the exception
      // itself.
      error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
      return error;
    }

    /**
     * The unchecked cast lets a checked throwable be thrown without a throws clause; it never
     * returns, and the declared return type lets callers write throw pass(t).
     */
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      throw (T) thrown;
    }
  }
}

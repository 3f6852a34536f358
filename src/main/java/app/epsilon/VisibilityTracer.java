/*
 * Decides whether a span of angular sample positions, seen from one origin in a ReachRegion, stays
 * unobstructed. It probes sample indices through a reusable Agent and bisects between them. init
 * loads the origin, a unit direction and a radius from the region, and when the region has cells
 * it clips their segment boxes along that direction into intervalsB. Both public queries probe the
 * two end indices and then search the span between them recursively, and every probe spends one
 * step of the maxSteps budget. Numeric constants come from a per-cell table that resolves each
 * value once and caches either the value or the error its resolution raised.
 */
package app.epsilon;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Each query overwrites the fields below, so one instance serves one query at a time, and the
 * getters report on the most recent query.
 */
public final class VisibilityTracer {
  // --- constants ------------------------------------------------------------
  private static final double ANGLE_STEP = angleStep();
  /**
   * Like ANGLE_STEP, these resolve through link while the class initializes, so a failed
   * resolution fails class initialization.
   */
  private static final double ANGLE_LIMIT = rangeMargin();
  private static final double EPS_X = epsilonX();
  private static final double EPS_Y = sidePadding();

  // --- instrumentation ------------------------------------------------------
  private int firstHitA = unsetHitA();
  /**
   * firstHitA starts at unsetHitA() here and firstHitB at unsetHit(), but init resets them to
   * unsetHit() and unsetHitB(); the searches treat any non-negative value as recorded.
   */
  private int firstHitB = unsetHit();
  public int getFirstHitA() { return firstHitA; }
  public int getFirstHitB() { return firstHitB; }
  /**
   * stepCount counts advance calls in the current query, and advance returns null once it equals
   * maxSteps.
   */
  private int stepCount;
  private int maxSteps;

  // --- reusable agent -------------------------------------------------------
  private final Agent agent = new Agent();

  // --- per-probe state (set by init, read by probe) -------------------------
  private ReachRegion box;
  /**
   * origin is the table index passed to DoubleMath for every angle lookup; the coordinates below
   * are copied from the region in init.
   */
  private int origin;
  private double originX;
  private double originY;
  private double originZ;
  private double radius;
  /**
   * dir is the unit vector from the origin's table entry at position 0, normal is that vector
   * turned to (dirY, -dirX), and length is its size before normalizing, reused as a far distance.
   */
  private double dirX;
  private double dirY;
  private double normalX;
  private double normalY;
  private double length;

  // --- interval caches ------------------------------------------------------
  private double[] intervalsA = new double[layerCacheSize()];
  /**
   * Number of clipped layer intervals, or noIndex() until searchRangeStrict builds them; the
   * negative check there builds them at most once per query.
   */
  private int intervalMarkA = noIndex();
  private double[] intervalsB = new double[segmentCacheSize()];
  /**
   * intervalCountB is set by init, while intervalCount is the count clipIntervals last produced
   * and is read right after each call.
   */
  private int intervalCountB;
  private int intervalCount;

  // --- main query -----------------------------------------------------------
  public boolean isVisible(final ReachRegion box_, final int origin_, final int from_, final int to_, final int maxSteps_) {
    // A failed init or any clipped segment interval makes the loose query false without probing.
    if (!init(box_, origin_, from_, to_, maxSteps_) || intervalCountB > 0) return false;
    // Ends are ordered by position, so from_ and to_ may be given in either order.
    final int first = Math.min(DoubleMath.positionOf(from_), DoubleMath.positionOf(to_));
    final int last = Math.max(DoubleMath.positionOf(from_), DoubleMath.positionOf(to_));
    // null means the step budget ran out and UNIT means the agent was not blocked there; the loose
    // query rejects both.
    final Point4 fromPoint = advance(first);
    if (fromPoint == null) return false;
    if (fromPoint == Point4.UNIT) return false;
    // A single position needs no bisection.
    if (first == last) return true;
    final Point4 toPoint = advance(last);
    return toPoint != null
           && toPoint != Point4.UNIT
           && searchRange(first, last, fromPoint, toPoint);
  }

  // --- strict query ---------------------------------------------------------
  public boolean isVisibleStrict(final ReachRegion box_, final int origin_, final int from_, final int to_, final int maxSteps_) {
    // Unlike isVisible, clipped segments do not fail the query and UNIT ends are passed on to
    // searchRangeStrict.
    if (!init(box_, origin_, from_, to_, maxSteps_)) return false;
    final int first = Math.min(DoubleMath.positionOf(from_), DoubleMath.positionOf(to_));
    final int last = Math.max(DoubleMath.positionOf(from_), DoubleMath.positionOf(to_));
    final Point4 fromPoint = advance(first);
    if (fromPoint == null) return false;
    if (first == last) return true;
    final Point4 toPoint = advance(last);
    return toPoint != null && searchRangeStrict(first, last, fromPoint, toPoint);
  }

  /**
   * Steps spent by the last query, comparable with the maxSteps it was given.
   */
  public int getStepCount() { return stepCount; }

  // --- initialization -------------------------------------------------------
  private boolean init(final ReachRegion box_, final int origin_, final int from_, final int to_, final int maxSteps_) {
    // State is reset before the argument check, so a rejected call still clears counters and hit
    // markers left by the previous query.
    box = box_;
    origin = origin_;
    this.maxSteps = maxSteps_;
    stepCount = 0;
    firstHitA = unsetHit();
    firstHitB = unsetHitB();
    intervalMarkA = noIndex();
    intervalCountB = 0;
    if (origin_ < 0 || from_ < 0 || to_ < 0) return false;
    originX = box_.originX;
    originY = box_.originY;
    originZ = box_.originZ;
    radius = box_.scale * radiusFactor();
    // Example: vx 3 and vy 4 give length 5, direction (0.6, 0.8) and normal (0.8, -0.6).
    final double vx = DoubleMath.cosAt(origin_, 0);
    final double vy = DoubleMath.sinAt(origin_, 0);
    length = Math.hypot(vx, vy);
    dirX = vx / length;
    dirY = vy / length;
    normalX = dirY;
    normalY = -dirX;
    // With no cells, intervalCountB stays 0 and the old contents of intervalsB are never read.
    if (box_.cellCount() > 0) {
      box_.prepare(box_.cellCount());
      // The result is stored back because clipIntervals may return a larger array.
      intervalsB = clipIntervals(box_.segments, box_.cellCount(), intervalsB);
      intervalCountB = intervalCount;
    }
    return true;
  }

  // --- binary range search --------------------------------------------------
  private boolean searchRange(final int from_, final int to_, final Point4 fromPoint_, final Point4 toPoint_) {
    // Adjacent indices leave nothing in between to sample.
    if (to_ - from_ <= 1) return true;
    // Equal results with a non-negative x at both ends accept the whole span without sampling
    // inside it.
    if (fromPoint_.x() >= 0 && fromPoint_.equals(toPoint_)) {
      return true;
    }
    // The unsigned shift averages two non-negative ints without overflowing.
    final int mid = (from_ + to_) >>> 1;
    final Point4 midPoint = advance(mid);
    // Short-circuiting stops probing at the first failure, so a failing left half spends no budget
    // on the right half.
    return midPoint != null
           && midPoint != Point4.UNIT
           && searchRange(from_, mid, fromPoint_, midPoint)
           && searchRange(mid, to_, midPoint, toPoint_);
  }

  // --- strict range search --------------------------------------------------
  private boolean searchRangeStrict(final int from_, final int to_, final Point4 fromPoint_, final Point4 toPoint_) {
    // Once both a blocked and an unblocked probe have been recorded, every remaining span is
    // accepted.
    if (firstHitA >= 0 && firstHitB >= 0) return true;
    if (to_ - from_ <= 1) return true;
    // Two blocked ends with the same result are accepted only if no segment interval crosses the
    // span (exclusive test).
    if (fromPoint_ != Point4.UNIT && toPoint_ != Point4.UNIT) {
      if (fromPoint_.x() >= 0 && fromPoint_.equals(toPoint_)) {
        if (!overlaps(from_, to_, intervalsB, intervalCountB, false)) return true;
      }
    } else if (fromPoint_ == Point4.UNIT && toPoint_ == Point4.UNIT) {
      if (intervalMarkA < 0) {
        box.prepare(box.layerCount);
        intervalsA = clipIntervals(box.layers, box.layerCount, intervalsA);
        intervalMarkA = intervalCount;
      }
      if (!overlaps(from_, to_, intervalsA, intervalMarkA, true)) return true;
    }
    final int mid = (from_ + to_) >>> 1;
    final Point4 midPoint = advance(mid);
    // Only an exhausted budget stops this search; UNIT midpoints are accepted.
    return midPoint != null
           && searchRangeStrict(from_, mid, fromPoint_, midPoint)
           && searchRangeStrict(mid, to_, midPoint, toPoint_);
  }

  // --- probe step -----------------------------------------------------------
  private Point4 advance(final int index_) {
    // Example: with maxSteps 3, three advances run and the fourth returns null, leaving stepCount
    // at 3.
    if (stepCount == maxSteps) return null;
    stepCount++;
    // The index is mapped to an angle position, which keys the cos, sin and half-width lookups.
    final int pos = DoubleMath.angleAt(index_);
    final double cos = DoubleMath.cosAt(origin, pos);
    final double half = DoubleMath.halfWidthAt(pos);
    final double sin = DoubleMath.sinAt(origin, pos);
    if (!agent.blocks(box, cos, half, sin)) {
      // Only the first unblocked position of a query is kept, and likewise for blocked ones below.
      if (firstHitB < 0) firstHitB = pos;
      return Point4.UNIT;
    }
    if (firstHitA < 0) firstHitA = pos;
    return probe();
  }

  // --- probe the agent's hit ------------------------------------------------
  private Point4 probe() {
    // ORIGIN is the result for every probe that does not end on a single usable face.
    if (agent.reached || agent.blocked) return Point4.ORIGIN;
    final double dx = agent.targetX - originX;
    final double dy = agent.targetY - originY;
    final double dz = agent.targetZ - originZ;
    // The negated comparison also rejects a NaN distance.
    if (!(dx * dx + dy * dy + dz * dz <= radius * radius)) return Point4.ORIGIN;
    final int cellIndex = box.indexOf(agent.x, agent.y, agent.z);
    // Only cells of kind 1 without their flag set can yield a face.
    if (cellIndex < 0 || box.cellKind[cellIndex] != 1 || box.cellFlag[cellIndex]) return Point4.ORIGIN;
    // Start of this cell's record in the layer array; lower bounds sit at its start and upper
    // bounds at a fixed offset after it.
    final int layerPos = boxStride() * box.cellOffset[cellIndex];
    final double[] layers = box.layers;
    final double[] point = new double[pointSize()];
    point[0] = agent.targetX;
    point[1] = agent.targetY;
    point[pairFactor()] = agent.targetZ;
    final double[] start = new double[cornerOffset()];
    start[0] = originX;
    start[1] = originY;
    start[startLastIndex()] = originZ;
    int truePos = noIndex();
    // A coordinate within faceTolerance of exactly one of the two bounds on an axis puts the point
    // on that face.
    for (int i = 0; i < axisCount(); i++) {
      final boolean first = Math.abs(point[i] - layers[layerPos + i]) <= faceTolerance();
      final boolean last = Math.abs(point[i] - layers[layerPos + cornerOffset() + i]) <= faceTolerance();
      if (first ^ last) {
        // A second face, or a coordinate that hardly differs from the origin's on the face axis,
        // rejects the hit.
        if (truePos >= 0 || Math.abs(start[i] - point[i]) <= incidenceTolerance()) return Point4.ORIGIN;
        // Encodes the face as the axis times pairFactor(), plus 1 for the upper bound.
        truePos = pairFactor() * i + (last ? 1 : 0);
      }
    }
    if (truePos < 0) return Point4.ORIGIN;
    // On every other axis the point must sit at least faceSlack inside both bounds; the face axis
    // itself is skipped.
    for (int i = 0; i < sideAxisCount(); i++) {
      if (i == (truePos >> 1)) continue;
      if (!(point[i] - layers[layerPos + i] >= faceSlack()) ||
          !(layers[layerPos + axisCount() + i] - point[i] >= faceSlack())) return Point4.ORIGIN;
    }
    // The result names the cell and face, so equal results at two indices mean the same face of
    // the same cell.
    return new Point4(cellIndex, truePos);
  }

  // --- interval clipping ----------------------------------------------------
  private double[] clipIntervals(final double[] src_, final int count_, double[] out_) {
    // Clips each source box against the ray from the origin in the x-z plane and writes the
    // surviving entry and exit distances with the box's y extent relative to the origin.
    int size = 0;
    final double farDistance = box.scale * (length + rangeMargin()) + depthPadding();
    // Padding is scaled by the normal's components, widening boxes across the ray more than along
    // it.
    final double padX = Math.abs(normalX) * sidePadding();
    final double padY = Math.abs(normalY) * heightPadding();
    for (int i = 0; i < count_; ++i) {
      final int pos = boxStride() * i;
      // Box extents are taken relative to the origin and widened by the padding.
      final double minDx = src_[pos] - originX - padX;
      final double maxDx = src_[pos + pointSize()] - originX + padX;
      final double minDy = src_[pos + pairFactor()] - originZ - padY;
      final double maxDy = src_[pos + upperDepthOffset()] - originZ + padY;
      double near = nearStart();
      double far = farDistance;
      // Slab clipping: for example dirX 0.5 with minDx 2 and maxDx 6 narrows the interval to entry
      // 4 and exit 12.
      if (dirX > positiveDirLimit()) {
        near = Math.max(near, minDx / dirX);
        far = Math.min(far, maxDx / dirX);
      } else if (dirX < negativeDirLimit()) {
        near = Math.max(near, maxDx / dirX);
        far = Math.min(far, minDx / dirX);
      } else if (minDx > originBound() || maxDx < lowerSlabBound()) {
        continue;
      }
      if (dirY > positiveSlopeLimit()) {
        near = Math.max(near, minDy / dirY);
        far = Math.min(far, maxDy / dirY);
      } else if (dirY < negativeDirLimit()) {
        near = Math.max(near, maxDy / dirY);
        far = Math.min(far, minDy / dirY);
      } else if (minDy > upperSlabBound() || maxDy < originBound()) {
        continue;
      }
      // An entry beyond the exit means the ray misses this box.
      if (near > far) continue;
      // Growth multiplies capacity by pairFactor() when the next record would not fit.
      if (intervalStride() * (size + 1) > out_.length) {
        out_ = Arrays.copyOf(out_, pairFactor() * out_.length);
      }
      final int dst = intervalStride() * size++;
      // Entry distances below originBound() are raised to it.
      out_[dst] = Math.max(originBound(), near);
      out_[dst + 1] = far;
      out_[dst + intervalLowOffset()] = src_[pos + 1] - originY;
      out_[dst + sideAxisCount()] = src_[pos + intervalStride()] - originY;
    }
    // The count travels through a field because the method returns the array.
    intervalCount = size;
    return out_;
  }

  // --- interval overlap test ------------------------------------------------
  private boolean overlaps(final int from_, final int to_, final double[] intervals_, final int count_, final boolean inclusive_) {
    // Both ends' angles are projected onto the direction to give their distances, along with their
    // half widths.
    final int fromPos = DoubleMath.angleAt(from_);
    final int toPos = DoubleMath.angleAt(to_);
    final double fromDistance = DoubleMath.cosAt(origin, fromPos) * dirX + DoubleMath.sinAt(origin, fromPos) * dirY;
    final double fromHalf = DoubleMath.halfWidthAt(fromPos);
    final double toDistance = DoubleMath.cosAt(origin, toPos) * dirX + DoubleMath.sinAt(origin, toPos) * dirY;
    final double toHalf = DoubleMath.halfWidthAt(toPos);
    // A span covering the whole sweep uses the full length, otherwise the farther end.
    final double rangeDistance = from_ <= sweepStart() && to_ >= sweepEnd() ? length : Math.max(fromDistance, toDistance);
    final double farDistance = box.scale * (rangeDistance + probeMargin()) + sidePadding();
    // The leaving-ray test applies only to inclusive calls with the origin inside the box's x-z
    // bounds.
    final boolean inside = inclusive_ && originX >= box.minX && originX < box.maxX
                           && originZ >= box.minZ && originZ < box.maxZ;
    if (inside) {
      // a ray leaving the box counts as overlapping
      final double endX = originX + dirX * farDistance;
      final double endY = originZ + dirY * farDistance;
      if (!(endX >= box.minX + sidePadding()
            && endX <= box.maxX - heightPadding()
            && endY >= box.minZ + depthPadding()
            && endY <= box.maxZ - depthPadding())) return true;
    }
    // Vertical window that a crossing interval's y extent must touch.
    final double minProjection = Math.min(upperSlabBound(), toHalf * box.scale) - heightPadding();
    final double maxProjection = Math.max(projectionFloor(), fromHalf * box.scale) + depthPadding();
    // Prepared for count_ entries before they are read.
    box.prepare(count_);
    for (int i = 0; i < count_; i++) {
      final int pos = overlapStride() * i;
      final double minX = intervals_[pos];
      final double maxX = intervals_[pos + 1];
      final double minY = intervals_[pos + intervalLowOffset()];
      final double maxY = intervals_[pos + sideAxisCount()];
      // Intervals starting beyond the far distance or missing the vertical window are skipped.
      if (minX > farDistance || maxY < minProjection || minY > maxProjection) continue;
      // Each interval's extents are compared against the lines set by the two ends' distances and
      // half widths; failing either comparison skips it.
      if (minY * fromDistance - (fromHalf >= projectionFloor() ? maxX : minX) * fromHalf > slopeTolerance()) continue;
      if (maxY * toDistance - (toHalf >= originBound() ? minX : maxX) * toHalf < nearStart()) continue;
      return true;
    }
    // No interval crosses the span.
    return false;
  }

  // --- linked constants -----------------------------------------------------
  private static Object link(final int cell, final String name, final Class<?> type, final long key, final int salt) {
    // Fast path: a cell already filled returns its cached value or rethrows its cached error.
    Linkage linked = Linkage.cells.get(cell);
    if (linked == null) {
      try {
        linked = Linkage.keep(cell,
            Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), name, type, key, salt), null);
      } catch (final LinkageError error) {
        // The error is cached too, so every later read of this cell rethrows it instead of
        // resolving again.
        linked = Linkage.keep(cell, null, error);
      }
    }
    return linked.get();
  }

  private static MethodHandle bootstrapHandle() {
    // Cell 1 holds the bootstrap handle, so constants use other cells.
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        // Looks up the static method a on ConstantBootstrap with the type from bootstrapType.
        linked = Linkage.keep(1, MethodHandles.lookup().findStatic(ConstantBootstrap.class, "a", bootstrapType()), null);
      } catch (final ReflectiveOperationException error) {
        // Reflective failures are converted to a LinkageError so they can be cached and rethrown
        // like the others.
        linked = Linkage.keep(1, null, Linkage.failure(error));
      } catch (final LinkageError error) {
        linked = Linkage.keep(1, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapType() {
    // Matches the arguments that link passes: this class's lookup, name, type, key and salt.
    final Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class};
    return MethodType.methodType(Object.class, parameters);
  }

  /**
   * Each accessor reads its own cell; the first call resolves and caches, and the cast unboxes the
   * value to the requested primitive type.
   */
  private static double angleStep() { return (double) link(0, "c", double.class, 8166415363238048278L, 974677757); }

  private static double rangeMargin() { return (double) link(2, "d", double.class, -4225915971350516242L, -1501364876); }

  private static double epsilonX() { return (double) link(3, "a", double.class, -3745162701837377079L, 678929081); }

  private static double sidePadding() { return (double) link(4, "b", double.class, -1822549346255217159L, -1488138112); }

  private static int unsetHitA() { return (int) link(5, "a", int.class, 4296262635356097606L, -161957445); }

  private static int unsetHit() { return (int) link(6, "b", int.class, -476253192922996156L, 200607892); }

  private static int layerCacheSize() { return (int) link(7, "c", int.class, -2762420516865292885L, 1699204792); }

  private static int noIndex() { return (int) link(8, "d", int.class, 5711320891838128864L, -871457784); }

  private static int segmentCacheSize() { return (int) link(9, "a", int.class, 8295309750161678953L, -89689583); }

  private static int unsetHitB() { return (int) link(14, "c", int.class, 8071379625244484096L, 32224876); }

  private static double radiusFactor() { return (double) link(15, "b", double.class, -8952152264213109746L, -618158279); }

  private static int boxStride() { return (int) link(16, "c", int.class, -5161374605501338111L, 328978189); }

  private static int pointSize() { return (int) link(17, "d", int.class, -3543976488617440237L, 1676535752); }

  private static int pairFactor() { return (int) link(18, "a", int.class, 2918307701226764426L, -463311679); }

  private static int cornerOffset() { return (int) link(19, "b", int.class, 6420106915104899670L, -537246323); }

  private static int startLastIndex() { return (int) link(20, "c", int.class, 4340245393568307857L, -1220889566); }

  private static int axisCount() { return (int) link(21, "c", int.class, 2843819117654892731L, -1679648968); }

  private static double faceTolerance() { return (double) link(22, "c", double.class, -6626677446140845724L, 1897557861); }

  private static double incidenceTolerance() { return (double) link(23, "b", double.class, -5403338399891358024L, 35684132); }

  private static int sideAxisCount() { return (int) link(24, "a", int.class, -6724651207662712014L, 1420935745); }

  private static double faceSlack() { return (double) link(25, "d", double.class, 7014630978515212919L, 940653250); }

  private static double depthPadding() { return (double) link(26, "a", double.class, -6879153808897530771L, 297957667); }

  private static double heightPadding() { return (double) link(27, "c", double.class, 7378429900127218483L, -1916446799); }

  private static int upperDepthOffset() { return (int) link(28, "b", int.class, -4998655296454615993L, -790638914); }

  private static double nearStart() { return (double) link(29, "c", double.class, 4087974372698583099L, -1493084175); }

  private static double positiveDirLimit() { return (double) link(30, "d", double.class, 4924395121071201591L, 1271622537); }

  private static double negativeDirLimit() { return (double) link(31, "d", double.class, 7130491816008713566L, -738678309); }

  private static double originBound() { return (double) link(32, "c", double.class, -8621535615993483297L, 1158262027); }

  private static double lowerSlabBound() { return (double) link(33, "a", double.class, -2601716697380256227L, 519472711); }

  private static double positiveSlopeLimit() { return (double) link(34, "a", double.class, -3203100953801398171L, -3457071); }

  private static double upperSlabBound() { return (double) link(35, "b", double.class, 6826020299306731751L, 1861292669); }

  private static int intervalStride() { return (int) link(36, "b", int.class, 1724248068499301338L, -1946731910); }

  private static int intervalLowOffset() { return (int) link(37, "d", int.class, 953765123398666280L, 812162749); }

  private static int sweepStart() { return (int) link(38, "d", int.class, 7776977305019815865L, 54389986); }

  private static int sweepEnd() { return (int) link(39, "c", int.class, 1146711300158502039L, 962627224); }

  private static double probeMargin() { return (double) link(40, "a", double.class, 2357215923579245402L, 773175227); }

  private static double projectionFloor() { return (double) link(41, "d", double.class, 6871163522958047783L, -1559055550); }

  private static int overlapStride() { return (int) link(42, "c", int.class, 4621522365806907278L, -107697831); }

  /**
   * A failure in any accessor is an Error thrown from the calling method.
   */
  private static double slopeTolerance() { return (double) link(43, "d", double.class, -4397628687390263766L, -873984675); }

  /** Caches each resolved constant, or the error its resolution raised, per cell. */
  private static final class Linkage {
    /**
     * Sized to cover every cell index used by link and bootstrapHandle.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(44);
    final Object value;
    final LinkageError error;

    Linkage(final Object value, final LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * Only the first stored Linkage survives, so concurrent resolvers of one cell all return the
     * same result.
     */
    static Linkage keep(final int cell, final Object value, final LinkageError error) {
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }

    /**
     * Rethrows the cached error on every read, not just the first.
     */
    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * Rejects a handle whose first parameter is not a Lookup before invoking it.
     */
    static Object constant(final MethodHandle bootstrap, final Object... arguments) {
      try {
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        // The identity handle converts the bootstrap result to the requested type; a mismatch is
        // wrapped as BootstrapMethodError below.
        return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
      } catch (final Error error) {
        // Errors pass through unchanged; any other throwable is wrapped.
        throw error;
      } catch (final Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    /**
     * A LinkageError cause is returned as is; otherwise the exception type chooses the error, with
     * IncompatibleClassChangeError as the default.
     */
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
      // The cause is the exception's own cause when it has one, else the exception itself.
      error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
      return error;
    }
  }
}

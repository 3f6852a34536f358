/*
 * Builds a widened collision test for a player. forPlayer gathers the shape's filter box and the
 * block of every hit into one list, takes the union of the standing and sleeping pose boxes at the
 * node's yaw, and grows per-axis min and max offsets from the shape's faces, hits, order and a
 * funnel weight. collidesWith then places the player box between two points, widens it by those
 * offsets and reports whether it touches any stored box, counting each test on the optional
 * StepCounter. distancesTo turns the same offsets into gaps from given limits. Every numeric
 * constant comes from a lazily linked cell that caches either its value or its linkage error, so a
 * first failure repeats on every later read.
 */
package app.epsilon;

import com.github.retrooper.packetevents.protocol.entity.pose.EntityPose;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Instances are made only by forPlayer; it fills the offset arrays, and the collision and distance
 * methods then only read them.
 */
final class CollisionOffsets {
    /**
     * Initialized before the static block, so reading it links the bootstrap handle in slot 1
     * first; a linkage failure here stops class initialization.
     */
    private static final double epsilon = epsilonConstant();

    /**
     * Per-axis multipliers applied to each hit position and to each facesB component before they
     * are routed into the offsets.
     */
    private static final double[] axisScales;

    static {
        // Sized by axisCount to match minOffsets; slots 0, 1 and indexZ are set, and any other
        // slot keeps 0.0.
        final double[] scales = new double[axisCount()];
        scales[0] = scaleX();
        scales[1] = scaleY();
        scales[indexZ()] = scaleZ();
        axisScales = scales;
    }

    /**
     * Holds the filter box first, when present, and then one block per hit; collidesWithBox tests
     * them in that order.
     */
    private final List boxes;
    /**
     * Accumulated by forPlayer and added to the min corner of every query box.
     */
    private final double[] minOffsets = new double[axisCount()];
    /**
     * Sized by maxOffsetCount rather than axisCount; it is indexed per axis and through maxIndexZ
     * when building the query box.
     */
    private final double[] maxOffsets = new double[maxOffsetCount()];
    /**
     * May be null, in which case box tests are not counted.
     */
    private final StepCounter counter;
    /**
     * The union of the standing and sleeping pose boxes; collidesWith adds its corners to the two
     * line endpoints.
     */
    private final BoundingBox playerBox;

    private CollisionOffsets(
            final List boxes, final BoundingBox playerBox, final StepCounter counter) {
        this.boxes = boxes;
        this.playerBox = playerBox;
        this.counter = counter;
    }

    /**
     * Returns null when boundedShape is null, or when it has neither a filter nor any hits;
     * otherwise node must be non-null, since its yaw orients the pose boxes.
     */
    static CollisionOffsets forPlayer(
            final BoundedShape boundedShape,
            final NodeState node,
            final double funnelWeight,
            final StepCounter counter) {
        noShape:
        {
            if (boundedShape != null) {
                if (flowKey() == 0) {
                    while (true) {
                        if (exitKey() == 0) {
                            break;
                        }
                    }
                }
                if (boundedShape.filter() == null) {
                    if (spinKey() == 0) {
                        while (true) {
                            if (breakKey() == 0) {
                                break;
                            }
                        }
                    }
                    // With no filter and no hits, both branches end in a null result: one returns
                    // directly, the other leaves the block and reaches the final return.
                    if (boundedShape.hitsB().isEmpty()) {
                        if (exitKey() != 0) {
                            return null;
                        }
                        break noShape;
                    }
                }
                // Capacity covers one slot for the filter plus one per hit.
                final List list = new ArrayList<>(1 + boundedShape.hitsB().size());
                addFilter:
                {
                    if (boundedShape.filter() != null) {
                        if (spinKey() == 0) {
                            while (true) {
                                if (spinKey() == 0) {
                                    break;
                                }
                            }
                        }
                        // The filter goes in first, so it is tested before any hit block.
                        list.add(boundedShape.filter());
                        if (flowKey() != 0) {
                            break addFilter;
                        }
                    }
                    while (true) {
                        if (spinKey() == 0) {
                            break;
                        }
                    }
                }
                // Only each hit's block enters the list; the hit positions are used further down
                // to count steps and to grow offsets.
                for (final HitResult hit : (List<HitResult>) boundedShape.hitsB()) list.add(hit.block());
                final float yaw = node.yaw();
                // The union bounds both poses, so the query box covers whichever of the two
                // reaches further on each side.
                final CollisionOffsets d =
                        new CollisionOffsets(
                                list,
                                NodeState.poseBox(standingWidth(), offsetThreshold(), standingDepth(),
                                                EntityPose.STANDING, yaw)
                                        .union(NodeState.poseBox(sleepingWidth(), standingWidth(), offsetThreshold(),
                                                EntityPose.SLEEPING, yaw)),
                                counter);
                // For example, with an order of 2 this is twice maxOffsetCount; it scales the
                // facesA padding, the base step count and the spread.
                final int orderSteps = maxOffsetCount() * boundedShape.order();
                int offAxis = 0;
                // Marks axis slots already padded, so several facesA entries that map to one axis
                // pad it only once; every chosen axis must be below faceSlotCount.
                final boolean[] claimed = new boolean[faceSlotCount()];
                for (final Vec3 off : (List<Vec3>) boundedShape.facesA()) {
                    // The axis is 0 when z differs from offsetThreshold, otherwise 1 when y
                    // differs from sleepingWidth, otherwise indexZ.
                    final int axis = off.z() != offsetThreshold() ? 0 : off.y() != sleepingWidth() ? 1 : indexZ();
                    // Records whether any face maps to a slot other than 1; a nonzero result makes
                    // the base step count orderSteps instead of 0.
                    offAxis |= axis != 1 ? 1 : 0;
                    if (!claimed[axis]) {
                        claimed[axis] = true;
                        // For example, with orderSteps of 8 and a faceMinPadding of 0.01, this
                        // axis's min side moves down by 0.08, and its max side grows the same way
                        // by faceMaxPadding.
                        d.minOffsets[axis] -= orderSteps * faceMinPadding();
                        d.maxOffsets[axis] += orderSteps * faceMaxPadding();
                    }
                }

                for (final Vec3 off : (List<Vec3>) boundedShape.facesB()) {
                    // Uses the same selection as for facesA, but compares z with sleepingWidth and
                    // falls back to lastAxisIndex.
                    final int axis = off.z() != sleepingWidth() ? 0 : off.y() != sleepingWidth() ? 1 : lastAxisIndex();
                    offAxis |= axis != 1 ? 1 : 0;
                    // For example, a component of 0.5 with order 2, faceScale 1 and axis scale 1
                    // adds 1.0, on the max side if that exceeds offsetThreshold and on the min
                    // side if not.
                    d.addOffset(
                            axis,
                            off.component(axis)
                                    * boundedShape.order()
                                    * faceScale()
                                    * axisScales[axis]);
                }
                int baseSteps;
                pickBase:
                {
                    // A face off slot 1 in either face list starts the hit count at orderSteps;
                    // otherwise hits alone set it.
                    if (offAxis != 0) {
                        baseSteps = orderSteps;
                    } else {
                        baseSteps = 0;
                        if (exitKey() != 0) {
                            break pickBase;
                        }
                    }
                    while (true) {
                        if (breakKey() == 0) {
                            break;
                        }
                    }
                }
                // Adds one step for each hit whose position differs from the reference values
                // checked below.
                int shapeSteps = baseSteps;
                for (final HitResult hit : (List<HitResult>) boundedShape.hitsB()) {
                    final Vec3 off = hit.position();
                    // A hit counts when its z differs from standingWidth or its x differs from
                    // sleepingWidth.
                    if (off.z() != standingWidth() || off.x() != sleepingWidth()) {
                        ++shapeSteps;
                    }
                    // Every axis of the position is scaled and routed separately, so one hit can
                    // grow the min side on one axis and the max side on another.
                    for (int axis = 0; axis < axisCount(); ++axis)
                        d.addOffset(axis, off.component(axis) * axisScales[axis]);
                }
                // Only the max side of axis 1 grows here; for example, 3 steps with a funnelWeight
                // of 0.1 add 0.3.
                d.maxOffsets[1] += shapeSteps * funnelWeight;
                // For example, orderSteps of 8, 2 hits and a spreadPerStep of 0.001 give 0.01,
                // applied to both sides.
                final double stepSpread = spreadPerStep() * (orderSteps + boundedShape.hitsB().size());
                // Only the first spreadAxisCount axes are widened, by the same amount on each
                // side.
                for (int axis = 0; axis < spreadAxisCount(); ++axis) {
                    d.minOffsets[axis] -= stepSpread;
                    d.maxOffsets[axis] += stepSpread;
                }
                return d;
            }
        }
        // Reached when boundedShape is null or has neither a filter nor any hits.
        while (true) {
            if (spinKey() == 0) {
                break;
            }
        }
        return null;
    }

    /**
     * A value exactly equal to offsetThreshold goes to the min side.
     */
    private void addOffset(final int axis, final double value) {
        if (value > offsetThreshold()) maxOffsets[axis] += value;
        else minOffsets[axis] += value;
    }

    /**
     * Treats line[0] as the start and line[1] as the end; any further entries are ignored.
     */
    boolean collidesWith(final double[][] line) {
        return this.collidesWith(line[0], line[1]);
    }

    /**
     * The query box runs from lineA plus the player box's min corner to lineB plus its max corner;
     * for example, lineA x of 10 and a minX of -0.3 give 9.7.
     */
    boolean collidesWith(final double[] lineA, final double[] lineB) {
        return collidesWithBox(
                new BoundingBox(
                        lineA[0] + playerBox.minX(),
                        lineA[1] + playerBox.minY(),
                        lineA[pairSize()] + playerBox.minZ(),
                        lineB[0] + playerBox.maxX(),
                        lineB[1] + playerBox.maxY(),
                        lineB[lastAxisIndex()] + playerBox.maxZ()));
    }

    /**
     * Widens the given box by the stored offsets and returns true at the first stored box it
     * intersects; with an empty list the result is false.
     */
    boolean collidesWithBox(final BoundingBox box) {
        final BoundingBox aabb =
                new BoundingBox(
                        box.minX() + minOffsets[0],
                        box.minY() + minOffsets[1],
                        box.minZ() + minOffsets[indexZ()],
                        box.maxX() + maxOffsets[0],
                        box.maxY() + maxOffsets[1],
                        box.maxZ() + maxOffsets[maxIndexZ()]);
        for (final BoundingBox collision : (List<BoundingBox>) boxes) {
            // The count goes up before each test, so it equals the number of boxes tested,
            // including the one that hit.
            if (counter != null) counter.increment(1);
            if (collision.intersectsBox(aabb)) return true;
        }
        return false;
    }

    /**
     * For example, minLimit 5 with a max offset of 0.4 and a min offset of -0.2 gives 4.6 and 5.2.
     */
    double[] distancesTo(
                    final int axis, final double minLimit) {
        final double[] d = new double[pairSize()];
        d[0] = minLimit - maxOffsets[axis];
        d[1] = minLimit - minOffsets[axis];
        return d;
    }

    /**
     * For example, limits 5 and 8 with offsets 0.4 and -0.2 give 4.6 and 8.2; only the first two
     * entries are written.
     */
    double[] distancesTo(final int axis, final double minLimit, final double maxLimit) {
        final double[] d = new double[lastAxisIndex()];
        d[0] = minLimit - maxOffsets[axis];
        d[1] = maxLimit - minOffsets[axis];
        return d;
    }

    // Each constant is resolved once through the bootstrap method and cached in its cell.
    private static double epsilonConstant() {
        // Slot 0 is read only here; a LinkageError from linking is stored in place of the value,
        // so get rethrows it on each later call.
        LinkageCell linked = LinkageCell.cells.get(0);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(0,
                        LinkageCell.constant(bootstrap(), MethodHandles.lookup(), "d", double.class, -1174111920463934070L,
                        607758251), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(0, null, error);
            }
        }
        return (double) linked.get();
    }

    /**
     * Links the static method a of Bootstraps once into slot 1; reflective lookup failures are
     * turned into a matching LinkageError by failure and cached like any other error.
     */
    private static MethodHandle bootstrap() {
        LinkageCell bootstrapCell = LinkageCell.cells.get(1);
        if (bootstrapCell == null) {
            try {
                bootstrapCell = LinkageCell.keep(1, MethodHandles.lookup().findStatic(Bootstraps.class, "a", bootstrapType()), null);
            } catch (ReflectiveOperationException cause) {
                bootstrapCell = LinkageCell.keep(1, null, LinkageCell.failure(cause));
            } catch (LinkageError error) {
                bootstrapCell = LinkageCell.keep(1, null, error);
            }
        }
        return (MethodHandle) bootstrapCell.get();
    }

    private static MethodType bootstrapType() {
        // Matches the arguments that constant passes: lookup, name, result type, a long and an
        // int, returning Object.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Sizes axisScales and minOffsets and bounds the per-hit axis loop in forPlayer.
     */
    private static int axisCount() {
        LinkageCell linked = LinkageCell.cells.get(2);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(2,
                        LinkageCell.constant(bootstrap(), MethodHandles.lookup(), "a", int.class, -971520343726330202L,
                        -1691969533), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(2, null, error);
            }
        }
        return (int) linked.get();
    }

    private static double scaleX() {
        LinkageCell linked = LinkageCell.cells.get(3);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(3,
                        LinkageCell.constant(bootstrap(), MethodHandles.lookup(), "b", double.class, -4039641925225909555L,
                        -308167399), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(3, null, error);
            }
        }
        return (double) linked.get();
    }

    private static double scaleY() {
        LinkageCell linked = LinkageCell.cells.get(4);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(4,
                        LinkageCell.constant(bootstrap(), MethodHandles.lookup(), "c", double.class, 4819704181805487783L,
                        -793162374), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(4, null, error);
            }
        }
        return (double) linked.get();
    }

    /**
     * Indexes the third slot of axisScales, minOffsets and claimed, apart from the facesB and line
     * paths that use lastAxisIndex or pairSize.
     */
    private static int indexZ() {
        LinkageCell linked = LinkageCell.cells.get(5);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(5,
                        LinkageCell.constant(bootstrap(), MethodHandles.lookup(), "d", int.class, -4509336595651295141L,
                        1137608518), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(5, null, error);
            }
        }
        return (int) linked.get();
    }

    private static double scaleZ() {
        LinkageCell linked = LinkageCell.cells.get(6);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(6,
                        LinkageCell.constant(bootstrap(), MethodHandles.lookup(), "a", double.class, -7042842554850068531L,
                        1632334875), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(6, null, error);
            }
        }
        return (double) linked.get();
    }

    /**
     * Sizes maxOffsets and is multiplied by the shape's order to give orderSteps.
     */
    private static int maxOffsetCount() {
        LinkageCell linked = LinkageCell.cells.get(7);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(7,
                        LinkageCell.constant(bootstrap(), MethodHandles.lookup(), "b", int.class, -5647911743097840915L,
                        1881444726), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(7, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int flowKey() {
        LinkageCell linked = LinkageCell.cells.get(8);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(8,
                        LinkageCell.constant(bootstrap(), MethodHandles.lookup(), "c", int.class, 8917252060148427256L,
                        1703743368), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(8, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int exitKey() {
        LinkageCell linked = LinkageCell.cells.get(9);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(9,
                        LinkageCell.constant(bootstrap(), MethodHandles.lookup(), "a", int.class, -2303503406642492473L,
                        -1129360546), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(9, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int spinKey() {
        LinkageCell linked = LinkageCell.cells.get(10);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(10,
                        LinkageCell.constant(bootstrap(), MethodHandles.lookup(), "b", int.class, 6784612283220945387L,
                        1210173376), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(10, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int breakKey() {
        LinkageCell linked = LinkageCell.cells.get(11);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(11,
                        LinkageCell.constant(bootstrap(), MethodHandles.lookup(), "d", int.class, 4426021116019385802L,
                        1428748273), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(11, null, error);
            }
        }
        return (int) linked.get();
    }

    private static double sleepingWidth() {
        LinkageCell linked = LinkageCell.cells.get(12);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(12,
                        LinkageCell.constant(bootstrap(), MethodHandles.lookup(), "c", double.class, 4036623602442373314L,
                        2123529180), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(12, null, error);
            }
        }
        return (double) linked.get();
    }

    private static double standingWidth() {
        LinkageCell linked = LinkageCell.cells.get(13);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(13,
                        LinkageCell.constant(bootstrap(), MethodHandles.lookup(), "d", double.class, -6474974255870823268L,
                        -2042856030), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(13, null, error);
            }
        }
        return (double) linked.get();
    }

    /**
     * Serves both as a facesA axis test value and as the split point between min and max sides in
     * addOffset.
     */
    private static double offsetThreshold() {
        LinkageCell linked = LinkageCell.cells.get(14);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(14,
                        LinkageCell.constant(bootstrap(), MethodHandles.lookup(), "a", double.class, -7181430349977530987L,
                        1681434538), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(14, null, error);
            }
        }
        return (double) linked.get();
    }

    private static double standingDepth() {
        LinkageCell linked = LinkageCell.cells.get(15);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(15,
                        LinkageCell.constant(bootstrap(), MethodHandles.lookup(), "b", double.class, 4244061761601994471L,
                        -1072841440), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(15, null, error);
            }
        }
        return (double) linked.get();
    }

    /**
     * Sizes the claimed array, so every axis chosen from facesA must be below it.
     */
    private static int faceSlotCount() {
        LinkageCell linked = LinkageCell.cells.get(16);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(16,
                        LinkageCell.constant(bootstrap(), MethodHandles.lookup(), "c", int.class, -5311889679708319906L,
                        1248895693), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(16, null, error);
            }
        }
        return (int) linked.get();
    }

    private static double faceMinPadding() {
        LinkageCell linked = LinkageCell.cells.get(17);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(17,
                        LinkageCell.constant(bootstrap(), MethodHandles.lookup(), "d", double.class, 8927464254199789913L,
                        2050641926), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(17, null, error);
            }
        }
        return (double) linked.get();
    }

    private static double faceMaxPadding() {
        LinkageCell linked = LinkageCell.cells.get(18);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(18,
                        LinkageCell.constant(bootstrap(), MethodHandles.lookup(), "a", double.class, 5885100134655320358L,
                        -8600232), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(18, null, error);
            }
        }
        return (double) linked.get();
    }

    private static int lastAxisIndex() {
        LinkageCell linked = LinkageCell.cells.get(19);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(19,
                        LinkageCell.constant(bootstrap(), MethodHandles.lookup(), "c", int.class, 6792043215489037874L,
                        260388896), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(19, null, error);
            }
        }
        return (int) linked.get();
    }

    private static double faceScale() {
        LinkageCell linked = LinkageCell.cells.get(20);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(20,
                        LinkageCell.constant(bootstrap(), MethodHandles.lookup(), "b", double.class, 2013249469875183148L,
                        -970518125), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(20, null, error);
            }
        }
        return (double) linked.get();
    }

    private static double spreadPerStep() {
        LinkageCell linked = LinkageCell.cells.get(21);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(21,
                        LinkageCell.constant(bootstrap(), MethodHandles.lookup(), "d", double.class, 4949143275487578783L,
                        1481358630), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(21, null, error);
            }
        }
        return (double) linked.get();
    }

    /**
     * Limits how many leading axes receive the symmetric step spread.
     */
    private static int spreadAxisCount() {
        LinkageCell linked = LinkageCell.cells.get(22);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(22,
                        LinkageCell.constant(bootstrap(), MethodHandles.lookup(), "d", int.class, -8282655607362243396L,
                        1372075941), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(22, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Gives the length of the one-limit distancesTo result and the z index of lineA.
     */
    private static int pairSize() {
        LinkageCell linked = LinkageCell.cells.get(23);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(23,
                        LinkageCell.constant(bootstrap(), MethodHandles.lookup(), "b", int.class, -6678171962178452492L,
                        -690576009), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(23, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Picks the maxOffsets slot added to the query box's maxZ.
     */
    private static int maxIndexZ() {
        LinkageCell linked = LinkageCell.cells.get(24);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(24,
                        LinkageCell.constant(bootstrap(), MethodHandles.lookup(), "a", int.class, -3331698577894649902L,
                        -1998854943), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(24, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Holds one linked result per slot: either a value or the LinkageError raised while linking
     * it.
     */
    private static final class LinkageCell {
        /**
         * Has 25 slots, numbered 0 to 24, each used by exactly one accessor above.
         */
        static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(25);

        final Object value;

        final LinkageError error;

        LinkageCell(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet lets only the first stored cell win; a caller that linked in parallel gets
         * the winner's cell back, so all readers see one value or one error.
         */
        static LinkageCell keep(final int slot, final Object value, final LinkageError error) {
            cells.compareAndSet(slot, null, new LinkageCell(value, error));
            return cells.get(slot);
        }

        Object get() {
            // Rethrows the same stored error instance each time, instead of retrying the link.
            if (error != null) throw error;
            return value;
        }

        /**
         * Invokes the bootstrap, requires a CallSite whose target type equals arguments[2], lets
         * Errors through unchanged and wraps anything else in BootstrapMethodError.
         */
        static Object site(final MethodHandle bootstrap, final Object... arguments) {
            try {
                final Object site = bootstrap.invokeWithArguments(arguments);
                if (!(site instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) site)
                        .getTarget()
                        .type()
                        .equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (final Error t) {
                throw t;
            } catch (final Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(final MethodHandle bootstrap, final Object... arguments) {
            try {
                // Rejects a handle with fewer than two parameters or whose first parameter is not
                // a Lookup.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // Passing the result through identity on the requested class converts it to that
                // type, so a result of the wrong type throws ClassCastException, which the handler
                // below wraps.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Returns the cause's own LinkageError if it has one; otherwise it maps
         * IllegalAccessException, NoSuchMethodException and NoSuchFieldException to their Error
         * counterparts and anything else to IncompatibleClassChangeError, keeping the underlying
         * cause.
         */
        static LinkageError failure(final ReflectiveOperationException cause) {
            if (cause.getCause() instanceof LinkageError) return (LinkageError) cause.getCause();
            LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) {
                error = new IllegalAccessError(cause.getMessage());
            }
            if (cause instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(cause.getMessage());
            }
            if (cause instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(cause.getMessage());
            }
            error.initCause(cause.getCause() == null ? cause : cause.getCause());
            return error;
        }

        /**
         * The cast to T is erased, so any Throwable, checked or not, is thrown undeclared; the
         * RuntimeException return type lets a caller write throw pass(t).
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}

/*
 * Decides, for one movement step, whether an entity is heading into something it could climb, and
 * if so sets its blockedFlag. step turns forward/strafe input into a motion record in
 * motionBuffer. When the squared input length is at or below a threshold, that record uses
 * yaw-rotated input instead. ClimbBoxSlot.compute turns the record into probe regions in
 * boxBuffer, and step then probes the block column at the entity's head and scans the shapes along
 * its path. collidesBox, called directly or through test when this object is the visitor for
 * visitCollisions, leaves the hit position in lastY and the origin fields, and the upward scan
 * reads them. These instance fields are shared by step and the callbacks, so one instance serves
 * one step at a time, while every tuning number comes from lazily linked constants cached in
 * ConstantLink cells.
 */
package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Implements NodeVisitor so that step can hand this object to visitCollisions, which then calls
 * test for each block entry.
 */
public final class MovementSolver implements NodeVisitor {
    /**
     * These five are set once in the static initializer. A linkage error from any constant escapes
     * class initialization, and the class then fails to load for every later use.
     */
    static final double maxSpeed;
    static final float drag;
    static final float jumpHeight;
    static final double stepSize;
    static final double radius;

    /**
     * Set at the start of each step and read by test, so test is only valid while step is running.
     */
    private transient Collider world;
    /**
     * Reused on every call rather than reallocated, so step overwrites the slots it needs before
     * ClimbBoxSlot.compute and eval.computeBoxes read them.
     */
    private final double[] motionBuffer;
    /**
     * Output of ClimbBoxSlot.compute. step reads the clearance and target slots from it, and
     * collidesBox reads the two probe regions.
     */
    private final double[] boxBuffer;

    /**
     * The horizontal plane that collidesBox tests against. It is set just before the shape scan,
     * and a box only counts if it straddles this plane.
     */
    private double stepY;
    /**
     * maxY of the last box collidesBox accepted. It seeds lastReach, the height the upward scan
     * starts from.
     */
    private double lastY;
    /**
     * This and the next two fields hold an integer cell inside the last accepted box, and the
     * upward scan climbs from that cell.
     */
    private int originX;
    private int originY;
    private int originZ;

    static {
        maxSpeed = constantDouble0();
        drag = constantFloat1();
        jumpHeight = constantFloat2();
        radius = constantDouble3();
        // Math.nextUp on the float gives the next float above it, which is widened to double
        // before the sum is divided.
        stepSize = (constantDouble4() + Math.nextUp(constantFloat5())) / constantDouble6();
    }

    public MovementSolver() {
        // The length must exceed every index step writes into this buffer, and the layout must
        // match what ClimbBoxSlot.compute reads.
        this.motionBuffer = new double[constantInt7()];
        // Sized by ClimbBoxSlot.COUNT so that every slot index compute writes and collidesBox
        // reads stays in range.
        this.boxBuffer = new double[ClimbBoxSlot.COUNT];
    }

    /**
     * All early returns leave entity.blockedFlag untouched; only the final range check sets it.
     * eval is an optional observer: when it is null, the calculation is the same and only the
     * reporting is skipped.
     */
    void step(Collider world, NodeState entity, DirectionInput input, AttributeMap attributes, Countdown countdown, float forward,
              float strafe) {
        this.world = world;
        EvalContext eval = entity.originBox;
        float speed = (float) attributes.getValue(AttributeKeys.MOVEMENT_SPEED);
        double moveX = forward;
        double moveZ = strafe;
        // The threshold is read from cell 3, which is the same cached value that initializes
        // jumpHeight. The result is also handed to eval before any branch.
        boolean onGround = (float) MathHelper.lengthSquared(moveX, constantDouble8(), moveZ) <= constantFloat2();
        if (eval != null) {
            eval.setOnGround(onGround);
        }

        // Rotates the input by yaw. For example, with sin 0 and cos 1, moveX equals sx and moveZ
        // equals sz; with sin 1 and cos 0, moveX is -sz and moveZ is sx.
        if (onGround) {
            float sx = speed * input.normalizedX();
            float sz = speed * input.normalizedY();
            float sin = MathHelper.fastSin(entity.slot(ControlSlot.YAW) * constantFloat11());
            float cos = MathHelper.fastCos(entity.slot(ControlSlot.YAW) * constantFloat12());
            moveX = sx * cos - sz * sin;
            moveZ = sz * cos + sx * sin;
            // When the rotated vector is also short, step returns before any buffer write, so
            // motionBuffer still holds the previous call's values.
            if ((float) MathHelper.lengthSquared(moveX, constantDouble13(), moveZ) <= constantFloat14()) {
                return;
            }
        }

        // This sin/cos pair uses the negated yaw with a constant offset, and scale comes from the
        // pitch. Their products fill the last two motion slots.
        float sin = MathHelper.fastSin(-entity.slot(ControlSlot.YAW) * constantFloat11() - constantFloat15());
        float cos = MathHelper.fastCos(-entity.slot(ControlSlot.YAW) * constantFloat16() - constantFloat17());
        float scale = -MathHelper.fastCos(-entity.slot(ControlSlot.PITCH) * constantFloat11());
        // The width is used as is to pad the swept box on each side horizontally.
        float halfWidth = entity.width();
        // Slot order here is the contract with ClimbBoxSlot.compute and eval.computeBoxes. Reordering any
        // write changes what they read.
        motionBuffer[0] = moveX;
        motionBuffer[1] = moveZ;
        motionBuffer[constantInt18()] = forward;
        motionBuffer[constantInt19()] = strafe;
        motionBuffer[constantInt20()] = entity.posX;
        motionBuffer[constantInt21()] = entity.posZ;
        motionBuffer[constantInt22()] = speed;
        motionBuffer[constantInt23()] = halfWidth;
        motionBuffer[constantInt24()] = sin * scale;
        motionBuffer[constantInt25()] = cos * scale;

        // Must run before any boxBuffer read below and before the shape scan, because collidesBox
        // takes its probe regions from the values written here.
        ClimbBoxSlot.compute(motionBuffer, boxBuffer);
        // boxes is null whenever eval is null. It is only passed on under a non-null eval check.
        Vector[] boxes = eval == null ? null : eval.computeBoxes(motionBuffer, !onGround);
        // The clearance slot is narrowed to float before it is compared with the double threshold.
        boolean blockedAhead = (float) boxBuffer[ClimbBoxSlot.CLEARANCE.ordinal()] < constantDouble26();

        // Runs before the blockedAhead return so that eval still receives the boxes on the path
        // that stops here.
        if (!onGround && eval != null) {
            eval.applyBoxes(boxes, blockedAhead);
        }
        if (blockedAhead) {
            return;
        }

        // x0 and z0 are the entity's column, and y0 is the cell at head height, computed as
        // floor(posY + height).
        int x0 = MathHelper.floorToInt(entity.posX);
        int z0 = MathHelper.floorToInt(entity.posZ);
        int y0 = MathHelper.floorToInt(entity.posY + entity.height());
        int y1 = y0;
        if (eval != null) {
            // Reports the probe height relative to y0: 0 for the head cell, then 1 after the first
            // increment, and one more each time y1 rises later.
            eval.setY(y1 - y0);
        }
        // The climb probe runs only when isEntryDeleted holds for both the head cell and the cell
        // above it. Otherwise step ends with no flag change.
        if (this.world.isEntryDeleted(world.resolveBlockStep(world.getBlockIndex(x0, y1, z0), x0, y1, z0))) {
            y1++;
            if (eval != null) {
                eval.setY(y1 - y0);
            }
            if (this.world.isEntryDeleted(world.resolveBlockStep(world.getBlockIndex(x0, y1, z0), x0, y1, z0))) {
                // Starts from a base constant. With a countdown whose limit is 2, the per-level
                // constant is added three times, because limit + 1 is used.
                float reach = constantFloat28();
                if (countdown != null) {
                    reach += (countdown.limit() + 1) * constantFloat29();
                }

                // Must be set before the shape scan below, because collidesBox filters boxes
                // against this plane.
                stepY = entity.posY + constantDouble30();
                if (eval != null) {
                    eval.record(boxes, halfWidth, entity.height());
                }

                // TARGET_X and TARGET_Z are used directly as indices, unlike the enum slots that
                // go through ordinal().
                double targetX = boxBuffer[ClimbBoxSlot.TARGET_X];
                double targetZ = boxBuffer[ClimbBoxSlot.TARGET_Z];
                // The box spans from the current position to the target, padded by halfWidth. For
                // example, posX 10, targetX 11.5 and halfWidth 0.3 give an X range of 9.7 to 11.8,
                // and Y runs from posY to posY + height.
                BoundingBox box = new BoundingBox(Math.min(entity.posX, targetX) - halfWidth, entity.posY, Math.min(entity.posZ, targetZ) - halfWidth,
                        Math.max(entity.posX, targetX) + halfWidth, entity.posY + entity.height(), Math.max(entity.posZ, targetZ) + halfWidth);
                boolean collides = false;
                // The first non-empty shape that collidesBox accepts ends the loop, so lastY and
                // the origin fields describe that shape.
                for (CandidateShape p : (java.util.List<CandidateShape>) world.collectEntries(box)) {
                    if (!p.isEmpty()) {
                        BoundingBox bb = p.bounds();
                        if (collidesBox(bb.minX(), bb.minY(), bb.minZ(), bb.maxX(), bb.maxY(), bb.maxZ())) {
                            collides = true;
                            break;
                        }
                    }
                }
                // Because || short-circuits, visitCollisions runs only when no candidate shape was
                // accepted. Through test, each accepted sub-box makes the visitor report false.
                if (collides || !this.world.visitCollisions(box, this)) {
                    // Starts from the top of the accepted box, so if no solid cell is met above,
                    // the climb height comes from that box alone.
                    float lastReach = (float) lastY;
                    // Levels are counted while i is below the float reach. For example, reach 2.5
                    // checks i = 1 and 2.
                    for (int i = 1; i < reach; i++) {
                        int y4 = originY + i;
                        if (eval != null) {
                            eval.mark(originX, originY, originZ, i);
                        }

                        // Probes the column above the accepted hit, not the entity's own column.
                        int entry = world.resolveBlockStep(world.getBlockIndex(originX, y4, originZ), originX, y4, originZ);
                        if (!world.isEntryDeleted(entry)) {
                            // The level's height is the entry's offset plus the cell's y. For
                            // example, posY 64, a result of 66.2 and reach 1.5 give 2.2, which is
                            // above 1.5, so tooHigh ends the step.
                            lastReach = (float) world.getEntryZ(entry, 1) + y4;
                            boolean tooHigh = lastReach - entity.posY > reach;
                            if (eval != null) {
                                eval.check(lastReach, reach, tooHigh);
                            }

                            if (tooHigh) {
                                return;
                            }
                        }

                        // From the second level on, the head column at x0, z0 must also stay clear
                        // one more cell up each time. The first solid cell there ends the step
                        // without a flag.
                        if (i > 1) {
                            y1++;
                            if (eval != null) {
                                eval.setY(y1 - y0);
                            }
                            if (!this.world.isEntryDeleted(world.resolveBlockStep(world.getBlockIndex(x0, y1, z0), x0, y1, z0))) {
                                return;
                            }
                        }
                    }

                    // The climb is the height of the last solid level found, measured relative to
                    // the entity's feet.
                    float climb = (float) (lastReach - entity.posY);
                    if (eval != null) {
                        eval.log(lastReach, reach, climb);
                    }
                    // The flag is set when the climb is above the minimum and at most reach.
                    // Because both tests are negated, a NaN climb also passes.
                    if (!(climb <= constantFloat32()) && !(climb > reach)) {
                        // Only ever set to 1 here; nothing in this method clears it.
                        entity.blockedFlag = (byte) 1;
                    }
                }
            }
        }
    }

    /**
     * Visitor callback for one block entry at a cell. It returns false as soon as any of the
     * entry's sub-boxes, moved to world space, is accepted by collidesBox.
     */
    @Override
    public boolean test(int pointer, Vec3 position, int x, int y, int z) {
        // The value from getEntryFlags is used as the number of sub-boxes to read from this entry.
        int count = world.getEntryFlags(pointer);

        for (int i = 0; i < count; i++) {
            // The six offset components are read in the order minX, minY, minZ, maxX, maxY, maxZ.
            // Each is shifted by the position and the block coordinates.
            if (collidesBox(
                    world.getEntryOffset(pointer, i, 0) + position.x() + x,
                    world.getEntryOffset(pointer, i, 1) + position.y() + y,
                    world.getEntryOffset(pointer, i, constantInt18()) + position.z() + z,
                    world.getEntryOffset(pointer, i, constantInt19()) + position.x() + x,
                    world.getEntryOffset(pointer, i, constantInt20()) + position.y() + y,
                    world.getEntryOffset(pointer, i, constantInt21()) + position.z() + z
            )) {
                // A hit has already updated lastY and the origin fields through collidesBox.
                return false;
            }
        }

        // A return of true means no sub-box of this entry was accepted.
        return true;
    }

    /**
     * Accepts a box that straddles stepY and overlaps either probe region, and records where the
     * hit was. All comparisons are strict, so a box whose maxY equals stepY, or whose maxX equals
     * a region's min X, does not count.
     */
    private boolean collidesBox(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        // For example, with stepY at 64.5, a box from Y 64 to 65 passes, but with stepY at 65 it
        // fails.
        if (minY < stepY && maxY > stepY) {
            // When the first region overlaps, control falls through to the recording code below.
            if (minX < boxBuffer[ClimbBoxSlot.FIRST_MAX_X.ordinal()] && maxX > boxBuffer[ClimbBoxSlot.FIRST_MIN_X.ordinal()]
                    && minZ < boxBuffer[ClimbBoxSlot.FIRST_MAX_Z.ordinal()] && maxZ > boxBuffer[ClimbBoxSlot.FIRST_MIN_Z.ordinal()]) {
                // overlaps the first region; no need to test the second one
            } else if (!(minX < boxBuffer[ClimbBoxSlot.SECOND_MAX_X.ordinal()])
                    || !(maxX > boxBuffer[ClimbBoxSlot.SECOND_MIN_X.ordinal()])
                    || !(minZ < boxBuffer[ClimbBoxSlot.SECOND_MAX_Z.ordinal()])
                    || !(maxZ > boxBuffer[ClimbBoxSlot.SECOND_MIN_Z.ordinal()])) {
                // Overlaps neither region, so nothing is recorded.
                return false;
            }

            // State changes only on a true result, so a rejected box never disturbs an earlier
            // hit.
            lastY = maxY;
            // Each coordinate is the floor of a point at a constant fraction along the box's
            // extent on that axis.
            originX = MathHelper.floorToInt(minX + constantDouble33() * (maxX - minX));
            originY = MathHelper.floorToInt(minY + constantDouble34() * (maxY - minY));
            originZ = MathHelper.floorToInt(minZ + constantDouble35() * (maxZ - minZ));
            return true;
        }

        return false;
    }

    // Each constant is decoded once through the bootstrap method and cached in its own cell.
    private static double constantDouble0() {
        // A null cell means this constant has not been linked yet. The lookup argument, name,
        // target class and two numbers go to the ConstantDecoder bootstrap.
        ConstantLink linked = ConstantLink.cells.get(0);
        if (linked == null) {
            try {
                linked = ConstantLink.keep(0,
                        ConstantLink.constant(bootstrapHandle(), MethodHandles.lookup(), "a", double.class,
                                -7226116296088799985L, -723777219), null);
            } catch (LinkageError error) {
                // A LinkageError is cached as well, so later calls rethrow the same error instead
                // of retrying. Errors of other kinds pass through and are not cached.
                linked = ConstantLink.keep(0, null, error);
            }
        }
        // The cached value is a boxed Double, which this cast unboxes.
        return (double) linked.get();
    }

    /**
     * Resolved once into cell 1 and shared by every constant method. A lookup failure is cached in
     * the same way as a failed constant.
     */
    private static MethodHandle bootstrapHandle() {
        ConstantLink linked = ConstantLink.cells.get(1);
        if (linked == null) {
            try {
                linked = ConstantLink.keep(1, MethodHandles.lookup().findStatic(ConstantDecoder.class, "a", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective exceptions become the matching LinkageError so that get() can rethrow
                // them like any other failure.
                linked = ConstantLink.keep(1, null, ConstantLink.failure(error));
            } catch (LinkageError error) {
                linked = ConstantLink.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Must match the parameter list of ConstantDecoder.a exactly, or findStatic fails. The
     * trailing long and int are the two numbers each constant method passes.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(
                Object.class,
                MethodHandles.Lookup.class,
                String.class,
                Class.class,
                long.class,
                int.class
        );
    }

    /**
     * Same pattern as constantDouble0, on cell 2. The cell numbers do not follow the method
     * suffixes, so each method must keep its own distinct cell.
     */
    private static float constantFloat1() {
        ConstantLink linked = ConstantLink.cells.get(2);
        if (linked == null) {
            try {
                linked = ConstantLink.keep(2,
                        ConstantLink.constant(bootstrapHandle(), MethodHandles.lookup(), "b", float.class,
                                -8252548597759427646L, -1959776189), null);
            } catch (LinkageError error) {
                linked = ConstantLink.keep(2, null, error);
            }
        }
        return (float) linked.get();
    }

    /**
     * Cell 3 backs both jumpHeight and the squared-length threshold in step, so changing it
     * affects both.
     */
    private static float constantFloat2() {
        ConstantLink linked = ConstantLink.cells.get(3);
        if (linked == null) {
            try {
                linked = ConstantLink.keep(3,
                        ConstantLink.constant(bootstrapHandle(), MethodHandles.lookup(), "c", float.class,
                                226215102231796597L, 1598423588), null);
            } catch (LinkageError error) {
                linked = ConstantLink.keep(3, null, error);
            }
        }
        return (float) linked.get();
    }

    private static double constantDouble3() {
        ConstantLink linked = ConstantLink.cells.get(4);
        if (linked == null) {
            try {
                linked = ConstantLink.keep(4,
                        ConstantLink.constant(bootstrapHandle(), MethodHandles.lookup(), "d", double.class,
                                380161854859156624L, 978367494), null);
            } catch (LinkageError error) {
                linked = ConstantLink.keep(4, null, error);
            }
        }
        return (double) linked.get();
    }

    private static double constantDouble4() {
        ConstantLink linked = ConstantLink.cells.get(5);
        if (linked == null) {
            try {
                linked = ConstantLink.keep(5,
                        ConstantLink.constant(bootstrapHandle(), MethodHandles.lookup(), "a", double.class,
                                2299220581739210948L, -1498291091), null);
            } catch (LinkageError error) {
                linked = ConstantLink.keep(5, null, error);
            }
        }
        return (double) linked.get();
    }

    private static float constantFloat5() {
        ConstantLink linked = ConstantLink.cells.get(6);
        if (linked == null) {
            try {
                linked = ConstantLink.keep(6,
                        ConstantLink.constant(bootstrapHandle(), MethodHandles.lookup(), "b", float.class,
                                6985450204309603117L, -1233746680), null);
            } catch (LinkageError error) {
                linked = ConstantLink.keep(6, null, error);
            }
        }
        return (float) linked.get();
    }

    private static double constantDouble6() {
        ConstantLink linked = ConstantLink.cells.get(7);
        if (linked == null) {
            try {
                linked = ConstantLink.keep(7,
                        ConstantLink.constant(bootstrapHandle(), MethodHandles.lookup(), "c", double.class,
                                3327510614643545387L, -293077024), null);
            } catch (LinkageError error) {
                linked = ConstantLink.keep(7, null, error);
            }
        }
        return (double) linked.get();
    }

    /**
     * Sizes motionBuffer in the constructor. The value must exceed every slot index step writes.
     */
    private static int constantInt7() {
        ConstantLink linked = ConstantLink.cells.get(8);
        if (linked == null) {
            try {
                linked = ConstantLink.keep(8,
                        ConstantLink.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class,
                                -350602338183317994L, -1608221530), null);
            } catch (LinkageError error) {
                linked = ConstantLink.keep(8, null, error);
            }
        }
        return (int) linked.get();
    }

    private static double constantDouble8() {
        ConstantLink linked = ConstantLink.cells.get(9);
        if (linked == null) {
            try {
                linked = ConstantLink.keep(9,
                        ConstantLink.constant(bootstrapHandle(), MethodHandles.lookup(), "b", double.class,
                                -7575716118428809506L, -1411439638), null);
            } catch (LinkageError error) {
                linked = ConstantLink.keep(9, null, error);
            }
        }
        return (double) linked.get();
    }

    /**
     * Cell 12. It is used in step for both yaw products and for the pitch product.
     */
    private static float constantFloat11() {
        ConstantLink linked = ConstantLink.cells.get(12);
        if (linked == null) {
            try {
                linked = ConstantLink.keep(12,
                        ConstantLink.constant(bootstrapHandle(), MethodHandles.lookup(), "a", float.class,
                                -2787640117585460855L, -163078265), null);
            } catch (LinkageError error) {
                linked = ConstantLink.keep(12, null, error);
            }
        }
        return (float) linked.get();
    }

    private static float constantFloat12() {
        ConstantLink linked = ConstantLink.cells.get(13);
        if (linked == null) {
            try {
                linked = ConstantLink.keep(13,
                        ConstantLink.constant(bootstrapHandle(), MethodHandles.lookup(), "b", float.class,
                                735469093976889091L, -1343772019), null);
            } catch (LinkageError error) {
                linked = ConstantLink.keep(13, null, error);
            }
        }
        return (float) linked.get();
    }

    private static double constantDouble13() {
        ConstantLink linked = ConstantLink.cells.get(14);
        if (linked == null) {
            try {
                linked = ConstantLink.keep(14,
                        ConstantLink.constant(bootstrapHandle(), MethodHandles.lookup(), "c", double.class,
                                -2778826101755263777L, 859095810), null);
            } catch (LinkageError error) {
                linked = ConstantLink.keep(14, null, error);
            }
        }
        return (double) linked.get();
    }

    private static float constantFloat14() {
        ConstantLink linked = ConstantLink.cells.get(15);
        if (linked == null) {
            try {
                linked = ConstantLink.keep(15,
                        ConstantLink.constant(bootstrapHandle(), MethodHandles.lookup(), "d", float.class,
                                3536232394658824638L, -737468124), null);
            } catch (LinkageError error) {
                linked = ConstantLink.keep(15, null, error);
            }
        }
        return (float) linked.get();
    }

    private static float constantFloat15() {
        ConstantLink linked = ConstantLink.cells.get(16);
        if (linked == null) {
            try {
                linked = ConstantLink.keep(16,
                        ConstantLink.constant(bootstrapHandle(), MethodHandles.lookup(), "b", float.class,
                                3499684500972047785L, 922597302), null);
            } catch (LinkageError error) {
                linked = ConstantLink.keep(16, null, error);
            }
        }
        return (float) linked.get();
    }

    private static float constantFloat16() {
        ConstantLink linked = ConstantLink.cells.get(17);
        if (linked == null) {
            try {
                linked = ConstantLink.keep(17,
                        ConstantLink.constant(bootstrapHandle(), MethodHandles.lookup(), "c", float.class,
                                7570072789146406899L, 1192607144), null);
            } catch (LinkageError error) {
                linked = ConstantLink.keep(17, null, error);
            }
        }
        return (float) linked.get();
    }

    private static float constantFloat17() {
        ConstantLink linked = ConstantLink.cells.get(18);
        if (linked == null) {
            try {
                linked = ConstantLink.keep(18,
                        ConstantLink.constant(bootstrapHandle(), MethodHandles.lookup(), "d", float.class,
                                6758150793967866558L, -2003952547), null);
            } catch (LinkageError error) {
                linked = ConstantLink.keep(18, null, error);
            }
        }
        return (float) linked.get();
    }

    /**
     * This and the next three constants serve twice: as motionBuffer slot indices in step and as
     * offset component indices in test.
     */
    private static int constantInt18() {
        ConstantLink linked = ConstantLink.cells.get(19);
        if (linked == null) {
            try {
                linked = ConstantLink.keep(19,
                        ConstantLink.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class,
                                8265549214842814680L, 1108890710), null);
            } catch (LinkageError error) {
                linked = ConstantLink.keep(19, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int constantInt19() {
        ConstantLink linked = ConstantLink.cells.get(20);
        if (linked == null) {
            try {
                linked = ConstantLink.keep(20,
                        ConstantLink.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class,
                                2577344791841203216L, 890529183), null);
            } catch (LinkageError error) {
                linked = ConstantLink.keep(20, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int constantInt20() {
        ConstantLink linked = ConstantLink.cells.get(21);
        if (linked == null) {
            try {
                linked = ConstantLink.keep(21,
                        ConstantLink.constant(bootstrapHandle(), MethodHandles.lookup(), "d", int.class,
                                1199506098595405784L, -3841154), null);
            } catch (LinkageError error) {
                linked = ConstantLink.keep(21, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int constantInt21() {
        ConstantLink linked = ConstantLink.cells.get(22);
        if (linked == null) {
            try {
                linked = ConstantLink.keep(22,
                        ConstantLink.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class,
                                -2017836800315470535L, 344070543), null);
            } catch (LinkageError error) {
                linked = ConstantLink.keep(22, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int constantInt22() {
        ConstantLink linked = ConstantLink.cells.get(23);
        if (linked == null) {
            try {
                linked = ConstantLink.keep(23,
                        ConstantLink.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class,
                                -1824076461329253712L, 1554361347), null);
            } catch (LinkageError error) {
                linked = ConstantLink.keep(23, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int constantInt23() {
        ConstantLink linked = ConstantLink.cells.get(24);
        if (linked == null) {
            try {
                linked = ConstantLink.keep(24,
                        ConstantLink.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class,
                                -7929337823778692373L, 203862769), null);
            } catch (LinkageError error) {
                linked = ConstantLink.keep(24, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int constantInt24() {
        ConstantLink linked = ConstantLink.cells.get(25);
        if (linked == null) {
            try {
                linked = ConstantLink.keep(25,
                        ConstantLink.constant(bootstrapHandle(), MethodHandles.lookup(), "d", int.class,
                                3553673881581472359L, -1980859386), null);
            } catch (LinkageError error) {
                linked = ConstantLink.keep(25, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int constantInt25() {
        ConstantLink linked = ConstantLink.cells.get(26);
        if (linked == null) {
            try {
                linked = ConstantLink.keep(26,
                        ConstantLink.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class,
                                1909627944000163958L, 2023455277), null);
            } catch (LinkageError error) {
                linked = ConstantLink.keep(26, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Threshold that blockedAhead compares the clearance slot against.
     */
    private static double constantDouble26() {
        ConstantLink linked = ConstantLink.cells.get(27);
        if (linked == null) {
            try {
                linked = ConstantLink.keep(27,
                        ConstantLink.constant(bootstrapHandle(), MethodHandles.lookup(), "b", double.class,
                                1633578308260315087L, 1174495767), null);
            } catch (LinkageError error) {
                linked = ConstantLink.keep(27, null, error);
            }
        }
        return (double) linked.get();
    }

    /**
     * Base reach before the countdown adds its per-level amount.
     */
    private static float constantFloat28() {
        ConstantLink linked = ConstantLink.cells.get(29);
        if (linked == null) {
            try {
                linked = ConstantLink.keep(29,
                        ConstantLink.constant(bootstrapHandle(), MethodHandles.lookup(), "b", float.class,
                                2631278597771661649L, 902909411), null);
            } catch (LinkageError error) {
                linked = ConstantLink.keep(29, null, error);
            }
        }
        return (float) linked.get();
    }

    private static float constantFloat29() {
        ConstantLink linked = ConstantLink.cells.get(30);
        if (linked == null) {
            try {
                linked = ConstantLink.keep(30,
                        ConstantLink.constant(bootstrapHandle(), MethodHandles.lookup(), "d", float.class,
                                -1446070432892774926L, -2060258954), null);
            } catch (LinkageError error) {
                linked = ConstantLink.keep(30, null, error);
            }
        }
        return (float) linked.get();
    }

    /**
     * Offset above posY that sets the stepY plane for the shape scan.
     */
    private static double constantDouble30() {
        ConstantLink linked = ConstantLink.cells.get(31);
        if (linked == null) {
            try {
                linked = ConstantLink.keep(31,
                        ConstantLink.constant(bootstrapHandle(), MethodHandles.lookup(), "b", double.class,
                                4717625315393007368L, 338713454), null);
            } catch (LinkageError error) {
                linked = ConstantLink.keep(31, null, error);
            }
        }
        return (double) linked.get();
    }

    /**
     * Lower bound of the climb range. A climb at or below this value never sets the flag.
     */
    private static float constantFloat32() {
        ConstantLink linked = ConstantLink.cells.get(33);
        if (linked == null) {
            try {
                linked = ConstantLink.keep(33,
                        ConstantLink.constant(bootstrapHandle(), MethodHandles.lookup(), "d", float.class,
                                5366515460029455209L, 533183223), null);
            } catch (LinkageError error) {
                linked = ConstantLink.keep(33, null, error);
            }
        }
        return (float) linked.get();
    }

    /**
     * This and the next two constants are the per-axis fractions collidesBox uses to pick the
     * origin cell.
     */
    private static double constantDouble33() {
        ConstantLink linked = ConstantLink.cells.get(34);
        if (linked == null) {
            try {
                linked = ConstantLink.keep(34,
                        ConstantLink.constant(bootstrapHandle(), MethodHandles.lookup(), "c", double.class,
                                2178921170363142880L, 1630350502), null);
            } catch (LinkageError error) {
                linked = ConstantLink.keep(34, null, error);
            }
        }
        return (double) linked.get();
    }

    private static double constantDouble34() {
        ConstantLink linked = ConstantLink.cells.get(35);
        if (linked == null) {
            try {
                linked = ConstantLink.keep(35,
                        ConstantLink.constant(bootstrapHandle(), MethodHandles.lookup(), "d", double.class,
                                -2568299104647046384L, -236585325), null);
            } catch (LinkageError error) {
                linked = ConstantLink.keep(35, null, error);
            }
        }
        return (double) linked.get();
    }

    private static double constantDouble35() {
        ConstantLink linked = ConstantLink.cells.get(36);
        if (linked == null) {
            try {
                linked = ConstantLink.keep(36,
                        ConstantLink.constant(bootstrapHandle(), MethodHandles.lookup(), "a", double.class,
                                -952962426727109973L, 598079587), null);
            } catch (LinkageError error) {
                linked = ConstantLink.keep(36, null, error);
            }
        }
        return (double) linked.get();
    }

    /**
     * One cached link result per cell: either a value or the LinkageError that linking produced,
     * never both as set by the callers above.
     */
    private static final class ConstantLink {
        static final AtomicReferenceArray<ConstantLink> cells;
        final Object value;
        final LinkageError error;

        static {
            // Holds cells 0 to 36. A new constant needs an unused index below this bound, or a
            // larger array.
            cells = new AtomicReferenceArray<>(37);
        }

        ConstantLink(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet keeps whichever result is stored first. A racing caller drops its own
         * result and returns the winner, so every caller sees one shared value or error.
         */
        static ConstantLink keep(int slot, Object value, LinkageError error) {
            cells.compareAndSet(slot, null, new ConstantLink(value, error));
            return cells.get(slot);
        }

        /**
         * Rethrows the cached error on every call, so a failed constant fails the same way each
         * time.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object result = bootstrap.invokeWithArguments(arguments);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Invokes the bootstrap with the lookup, name, target class and numbers, then adapts the
         * Object it returns to the target class.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // Rejects a handle that cannot take a Lookup as its first argument before invoking
                // anything.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // invoke adapts the Object argument to the identity's type, unboxing it. A result
                // of another type raises ClassCastException, which is wrapped below.
                MethodHandle converter = MethodHandles.identity((Class<?>) arguments[2]);
                return converter.invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                // Errors are rethrown unchanged, and other throwables become BootstrapMethodError,
                // which is a LinkageError and so is cached by callers.
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Maps a reflective exception to the matching LinkageError and keeps the original cause
         * attached.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            // A cause that is already a LinkageError is returned as is, without wrapping.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            // IncompatibleClassChangeError is the default. The checks below replace it for the
            // three exception types with direct counterparts.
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
            // Prefers the underlying cause, falling back to the reflective exception itself when
            // it has none.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}

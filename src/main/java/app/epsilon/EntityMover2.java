/*
 * Computes an entity's motion for one step from the blocks around it, and sets its on-ground flag.
 * moveEntity picks a box, tests it with hasCollision, and when nothing intersects sets fixed idle
 * motion. Otherwise resolveCollisions scans every block cell under the box and folds surface
 * heights and flow samples into two AxisAccumulators. The result then goes to setMotion and,
 * unless noClip, to applyPushback. Every tuning number comes from a load method that resolves once
 * through a shared ConstantLinkage cell and caches either the value or the LinkageError.
 */
package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Holds only static members; the private constructor below stops instances from being made.
 */
public final class EntityMover2 {
    /**
     * Static constants are resolved in declaration order during class initialization, so a linkage
     * failure in any of these loaders makes initialization of the class fail rather than a later
     * call.
     */
    private static final double collisionMargin = loadCollisionMargin();
    private static final double maxStepUp = loadMaxStepUp();
    private static final double gravityScale = loadGravityScale();
    /**
     * Threshold in resolveCollisions: while an accumulator's running step height stays below it,
     * flow samples are scaled down by that height.
     */
    static final double sneakEdgeOffset = loadSneakEdgeOffset();
    private static final double landingTolerance = loadLandingTolerance();
    private static final double slipFactor = loadSlipFactor();
    private static final double airDrag = loadAirDrag();
    /**
     * Used by hasCollision as a small offset, added to the bottom of the local test box and
     * subtracted from its max Z face.
     */
    static final double horizontalEpsilon = loadHorizontalEpsilon();
    /**
     * Converts world coordinates into inclusive block-index bounds for the scan in
     * resolveCollisions.
     */
    static final BlockGrid grid = BlockGrid.INSTANCE;

    private EntityMover2() {}

    /**
     * The try-with-resources closes the scope on every exit, including the two early returns
     * below.
     */
    public static void moveEntity(NodeState entity, World world) {
        try (Scope scope = EvalContext.open(entity)) {
            EvalContext evalContext = entity.evalContext;
            // Only remote entities take their box from the world; local entities leave it null,
            // and hasCollision then builds a box from position, width and height instead.
            BoundingBox currentBox = entity.remote ? world.getBlockAt() : null;
            if (evalContext != null) {
                // The recorded box is the remote box as given, or the local bounding box shrunk by
                // the box inset; nothing is recorded without a context.
                evalContext.recordBox(entity.remote ? currentBox : entity.getBoundingBox()
                            .deflate(loadBoxInset()), entity.remote, entity.getHeightOffset());
            }

            // No collision branch
            if (!hasCollision(entity, world, currentBox)) {
                if (evalContext != null) {
                    // On the idle path both axes are recorded with fixed weights and neither is
                    // flagged as above its floor.
                    evalContext.recordAxes(loadIdleFirstWeight(), loadIdleSecondWeight(), false, false);
                }
                // Fixed motion with the enabled flag false, so no block-derived state reaches the
                // entity when its box touches nothing.
                entity.setMotion(loadHeightFloor(), loadSecondHeightFloor(), loadIdleVerticalMotion(), false);
                return;
            }

            // Collision branch
            BoundingBox queryBox = entity.remote ? currentBox : entity.getBoundingBox().deflate(loadQueryInset());

            // Each flagged block is sent to one of these two accumulators, and sometimes to both,
            // by the rules in resolveCollisions.
            AxisAccumulator axisX = new AxisAccumulator();
            AxisAccumulator axisZ = new AxisAccumulator();

            // The return value is the highest liquid surface above the entity's feet, or the
            // height floor when no liquid block qualifies.
            double verticalMotion = resolveCollisions(entity, world, queryBox, axisX, axisZ);

            if (evalContext != null) {
                // Each boolean says whether that accumulator's highest step rose above its own
                // floor constant.
                evalContext.recordAxes(axisX.weightX, axisZ.weightX, axisX.scaleX > loadHeightFloor(), axisZ.scaleX > loadSecondHeightFloor());

                NodeState entityCopy = entity;
                if (entityCopy.inWater && entityCopy.getMoveState().isLiquid()) {
                    evalContext.recordNote(loadLiquidNote());
                }
            }

            // Only axisX's enabled flag reaches the entity; axisZ.enabled is set in
            // resolveCollisions but not read here.
            entity.setMotion(axisX.scaleX, axisZ.scaleX, verticalMotion, axisX.enabled);

            // noClip entities get motion set but no pushback; resolveCollisions also skips their
            // flow samples.
            if (entity.noClip) {
                return;
            }

            // Push entities
            if (entity.pushable) {
                // axisX pushes with the fixed landingTolerance strength and only for pushable
                // entities.
                applyPushback(entity, axisX, landingTolerance);
            }

            // axisZ pushes only when the entity's own push strength is above the floor, with a
            // strength chosen by which side the world runs on.
            if (entity.pushStrength > loadHeightFloor()) {
                applyPushback(entity, axisZ, world.isRemote() ? loadRemotePushStrength() : loadLocalPushStrength());
            }
        }
    }

    /**
     * For remote entities a null box counts as no collision, so moveEntity takes the idle path.
     */
    private static boolean hasCollision(NodeState entity, World world, BoundingBox box) {
        if (entity.remote) {
            // Server/remote box check
            return box != null && world.intersectsBox(
                    box.minX(), box.minY(), box.minZ(),
                    box.maxX(), box.maxY(), box.maxZ()
            );
        } else {
            // Local AABB check
            float halfWidth = entity.getWidth() / loadWidthDivisor();
            // Each face gets its own inset or offset, so the test box is not symmetric about the
            // entity. The half width is width divided by the float divisor; float arithmetic is
            // widened to double when it is added to the position.
            return world.intersectsBox(
                    entity.posX - halfWidth + loadBoxInset(),
                        entity.posY + horizontalEpsilon,
                        entity.posZ - halfWidth + loadQueryInset(),
                    entity.posX + halfWidth - loadMaxXInset(),
                        entity.posY + entity.getHeight() - loadBoxInset(),
                    entity.posZ + halfWidth - horizontalEpsilon
            );
        }
    }

    /**
     * Branches are tried in order: noClip always clears the flag, before any fluid or support
     * check.
     */
    public static void updateFlag(NodeState entity, World world) {
        if (entity.noClip) {
            entity.onGround = false;
        } else if (entity.isInFluid()) {
            // In water: on ground = supported AND pushable AND NOT remote
            boolean onGround = entity.supported
                    && entity.pushable
                    && !entity.remote;
            // In fluid, the liquid lookup is skipped, and the flag needs pushable instead of
            // sneaking.
            entity.onGround = onGround;
        } else {
            // On land: on ground = supported AND sneaking AND NOT remote AND NOT liquid
            boolean onGround = entity.supported
                    && entity.sneaking
                    && !entity.remote
                    && !isInLiquid(entity, world);
            // Because && short-circuits, isInLiquid and its world lookup run only when the entity
            // is supported, sneaking and local.
            entity.onGround = onGround;
        }
    }

    /**
     * Opens its own scope, records the COLLISION flag against the filter, and returns the first
     * flag of the block state at the entity's block coordinates.
     */
    private static boolean isInLiquid(NodeState entity, World world) {
        try (Scope scope = EvalContext.open(entity)) {
            if (entity.evalContext != null) {
                entity.evalContext.recordFlag(CollisionFlag.COLLISION, BlockCollisionUtil.FILTER);
            }
            return world.getState(entity.getBlockX(), entity.getBlockY(), entity.getBlockZ())
                    .getFlags()
                    .getFirst();
        }
    }

    /**
     * Work grows with the product of the three block extents of the box, since every cell in the
     * inclusive ranges is fetched.
     */
    private static double resolveCollisions(NodeState entity, World world, BoundingBox box,
                                            AxisAccumulator axisX, AxisAccumulator axisZ) {
        // Liquid blocks only count when the entity is in water and its move state is liquid;
        // otherwise only flagged blocks matter.
        boolean liquid = entity.inWater && entity.getMoveState().isLiquid();
        boolean canStepUp = entity.getMoveState().canStepUp();
        // maxTop is only ever raised, and only by liquid blocks, so it stays at the floor when
        // none qualify.
        double maxTop = loadHeightFloor();

        EvalContext evalContext = entity.evalContext;

        // min and max bounds are both inclusive; a box inside one block gives a single cell on
        // that axis.
        int minX = grid.minBlock(box.minX());
        int minY = grid.minBlock(box.minY());
        int minZ = grid.minBlock(box.minZ());
        int maxX = grid.maxBlock(box.maxX());
        int maxY = grid.maxBlock(box.maxY());
        int maxZ = grid.maxBlock(box.maxZ());

        double entityY = entity.posY;
        int entityBlockX = entity.getBlockX();
        // Eye height is feet plus height offset; it picks which blocks switch an accumulator to
        // enabled.
        double clientEyeY = entity.posY + entity.getHeightOffset();
        int entityBlockZ = entity.getBlockZ();

        boolean noClip = entity.noClip;

        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    MovementState3 state = world.getState(x, y, z);
                    FlagPair flags = state.getFlags();
                    boolean hasFlags = flags.hasAny();
                    boolean isLiquidBlock = liquid && state.isSwimming();
                    // Cells with no flags that are not liquid for this entity add nothing and are
                    // skipped before any height maths.
                    if (!hasFlags && !isLiquidBlock) continue;

                    // Surface height is the block's y plus its state width; for example y 64 with
                    // width 0.5 gives 64.5.
                    double blockSurface = y + state.getWidth();
                    // Blocks whose surface lies below the bottom of the box are ignored.
                    if (!(blockSurface < box.minY())) {
                        if (isLiquidBlock) {
                            // Relative height from the feet: surface 64.5 with entityY 63.8 gives
                            // 0.7, kept if above the current maxTop.
                            maxTop = Math.max(blockSurface - entityY, maxTop);
                        }
                        if (hasFlags) {
                            boolean collision = flags.getFirst();
                            boolean both = collision && flags.getSecond();
                            // First flag only, or both flags while STEPPING, goes to axisX. Both
                            // flags in any other move type, or the first flag unset, goes to
                            // axisZ.
                            AxisAccumulator primary = collision && (!both || entity.getMoveType() == MoveType.STEPPING) ? axisX : axisZ;
                            // With both flags and a move state that can step up, the other
                            // accumulator gets the same heights as well.
                            AxisAccumulator secondary = (both && canStepUp) ? (primary == axisX ? axisZ : axisX) : null;

                            double stepTop = blockSurface - entityY;
                            // Enabled only for the block in the entity's own column whose vertical
                            // span, y to y plus height, contains the eye height.
                            if (x == entityBlockX && z == entityBlockZ
                                    && clientEyeY >= y && clientEyeY <= y + state.getHeight()) {
                                primary.enabled = true;
                                if (secondary != null) secondary.enabled = true;
                            }

                            // scaleX keeps the highest relative step and weightX the highest
                            // absolute surface seen so far.
                            primary.scaleX = Math.max(stepTop, primary.scaleX);
                            primary.weightX = Math.max(blockSurface, primary.weightX);
                            if (secondary != null) {
                                secondary.scaleX = Math.max(stepTop, secondary.scaleX);
                                secondary.weightX = Math.max(blockSurface, secondary.weightX);
                            }

                            // Flow sampling runs only for clipping entities, and only on the
                            // primary accumulator.
                            if (!noClip) {
                                primary.lastValue = Math.max(stepTop, primary.lastValue);
                                primary.weightY = Math.max(blockSurface, primary.weightY);
                                double bx = state.getX(), by = state.getY(), bz = state.getZ();
                                // changed is true when any component differs from its default
                                // constant; it only decides whether a scale is recorded.
                                boolean changed = bx != loadIdleVerticalMotion() ||
                                              by != loadHeightFloor() ||
                                              bz != loadHorizontalPushDefault();
                                // lastValue is a running maximum, so the scale applied is the
                                // highest step seen so far, not this block's own. With lastValue
                                // 0.25 below the threshold, a sample of (1, 0, 2) becomes (0.25,
                                // 0, 0.5).
                                if (primary.lastValue < sneakEdgeOffset) {
                                    if (changed && evalContext != null) evalContext.recordScale(primary.weightY, true);
                                    bx *= primary.lastValue;
                                    by *= primary.lastValue;
                                    bz *= primary.lastValue;
                                } else if (changed && evalContext != null) {
                                    evalContext.recordScale(primary.weightY, false);
                                }
                                // applyPushback later reads this accumulator's sums and
                                // sampleCount.
                                primary.addSample(bx, by, bz);
                            }
                        }
                    }
                }
            }
        }
        return maxTop;
    }

    /**
     * Averages the accumulated flow samples, scales them by strength, and hands the push and an
     * optional limit to the entity.
     */
    private static void applyPushback(NodeState entity, AxisAccumulator axis, double strength) {
        double lenSq = axis.sumX * axis.sumX + axis.sumY * axis.sumY + axis.sumZ * axis.sumZ;
        // Returns with no effect when there are no samples or when the summed vector's squared
        // length is below the minimum.
        if (axis.sampleCount == 0 || lenSq < loadMinFlowLengthSquared()) return;

        // Dividing the numerator by the count averages the sums up to that factor; with 4 samples
        // each sum is multiplied by numerator/4.
        double invCount = loadSampleNumerator() / axis.sampleCount;
        double pushX = axis.sumX * invCount * strength;
        double pushY = axis.sumY * invCount * strength;
        double pushZ = axis.sumZ * invCount * strength;
        double len = Math.sqrt(pushX * pushX + pushY * pushY + pushZ * pushZ);

        // A limit exists only for pushes shorter than the threshold. Very short pushes, under
        // collisionMargin, get fixed default components. Others get the unit direction scaled by
        // maxStepUp horizontally and by the vertical scale; push (3, 0, 4) has length 5, so the
        // limit is (0.6·maxStepUp, 0, 0.8·maxStepUp).
        Vec3 limit = len < loadPushLimitThreshold() ?
                new Vec3(
                        len < collisionMargin ? loadHorizontalPushDefault() : pushX / len * maxStepUp,
                        len < collisionMargin ? loadSecondHeightFloor() : pushY / len * loadVerticalPushScale(),
                        len < collisionMargin ? loadHorizontalPushDefault() : pushZ / len * maxStepUp
                ) : null;

        // A null limit is passed for pushes at or above the threshold.
        entity.addMotion(new Vec3(pushX, pushY, pushZ), limit);
    }

    /**
     * Every loader follows this pattern: read the cell, resolve on first use, and store either the
     * value or the LinkageError. Racing threads may both resolve, but keep returns whichever
     * result was stored first, so every caller sees one result. A failure is cached, and each
     * later call rethrows the same error.
     */
    private static double loadCollisionMargin() {
        ConstantLinkage linked = ConstantLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(0, ConstantLinkage.constant(constantBootstrap(), MethodHandles.lookup(), "", double.class, -3497628299423228041L, -1739885234), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(0, null, error);
            }
        }
        // Unboxes the cached value; get throws the cached error instead if resolution failed.
        return (double) linked.get();
    }

    /**
     * Caches a handle to the static method a of ConstantBootstrap in cell 1. Reflective failures
     * are turned into the matching LinkageError so they can be cached the same way.
     */
    private static MethodHandle constantBootstrap() {
        ConstantLinkage linked = ConstantLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(1, MethodHandles.lookup().findStatic(ConstantBootstrap.class, "a", constantBootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = ConstantLinkage.keep(1, null, ConstantLinkage.failure(error));
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Parameter list matches the arguments the double loaders pass: lookup, name, target class, a
     * long and an int.
     */
    private static MethodType constantBootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Same pattern on cell 2, resolved once at class initialization for maxStepUp.
     */
    private static double loadMaxStepUp() {
        ConstantLinkage linked = ConstantLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(2, ConstantLinkage.constant(constantBootstrap(), MethodHandles.lookup(), "", double.class, 8599216168127470896L, -623021114), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(2, null, error);
            }
        }
        return (double) linked.get();
    }

    private static double loadGravityScale() {
        ConstantLinkage linked = ConstantLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(3, ConstantLinkage.constant(constantBootstrap(), MethodHandles.lookup(), "", double.class, 2759073606879526158L, 285423770), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(3, null, error);
            }
        }
        return (double) linked.get();
    }

    /**
     * Cell 4; the value feeds the sample-scaling threshold in resolveCollisions.
     */
    private static double loadSneakEdgeOffset() {
        ConstantLinkage linked = ConstantLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(4, ConstantLinkage.constant(constantBootstrap(), MethodHandles.lookup(), "", double.class, 3755683435187647793L, -957441774), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(4, null, error);
            }
        }
        return (double) linked.get();
    }

    private static double loadLandingTolerance() {
        ConstantLinkage linked = ConstantLinkage.cells.get(5);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(5, ConstantLinkage.constant(constantBootstrap(), MethodHandles.lookup(), "", double.class, 5661519696537490470L, 280289621), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(5, null, error);
            }
        }
        return (double) linked.get();
    }

    private static double loadSlipFactor() {
        ConstantLinkage linked = ConstantLinkage.cells.get(6);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(6, ConstantLinkage.constant(constantBootstrap(), MethodHandles.lookup(), "", double.class, 267580942588407912L, 790091899), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(6, null, error);
            }
        }
        return (double) linked.get();
    }

    private static double loadAirDrag() {
        ConstantLinkage linked = ConstantLinkage.cells.get(7);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(7, ConstantLinkage.constant(constantBootstrap(), MethodHandles.lookup(), "", double.class, 2026624867377807745L, -609188732), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(7, null, error);
            }
        }
        return (double) linked.get();
    }

    private static double loadHorizontalEpsilon() {
        ConstantLinkage linked = ConstantLinkage.cells.get(8);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(8, ConstantLinkage.constant(constantBootstrap(), MethodHandles.lookup(), "", double.class, 2925203798737270148L, 558279998), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(8, null, error);
            }
        }
        return (double) linked.get();
    }

    /**
     * Cell 9; called both when recording the box and when building the local collision box, and
     * resolved only on its first call.
     */
    private static double loadBoxInset() {
        ConstantLinkage linked = ConstantLinkage.cells.get(9);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(9, ConstantLinkage.constant(constantBootstrap(), MethodHandles.lookup(), "", double.class, -2341070610597992187L, -1418642403), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(9, null, error);
            }
        }
        return (double) linked.get();
    }

    private static double loadIdleFirstWeight() {
        ConstantLinkage linked = ConstantLinkage.cells.get(10);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(10, ConstantLinkage.constant(constantBootstrap(), MethodHandles.lookup(), "", double.class, -5277528578407738172L, 1956952032), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(10, null, error);
            }
        }
        return (double) linked.get();
    }

    private static double loadIdleSecondWeight() {
        ConstantLinkage linked = ConstantLinkage.cells.get(11);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(11, ConstantLinkage.constant(constantBootstrap(), MethodHandles.lookup(), "", double.class, -2903882609094624933L, -991804115), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(11, null, error);
            }
        }
        return (double) linked.get();
    }

    /**
     * Cell 12; used as the starting maxTop, the axisX floor, a push-strength floor and a default
     * flow component, so changing it affects all of those.
     */
    private static double loadHeightFloor() {
        ConstantLinkage linked = ConstantLinkage.cells.get(12);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(12, ConstantLinkage.constant(constantBootstrap(), MethodHandles.lookup(), "", double.class, 8692827161134899383L, -1098624340), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(12, null, error);
            }
        }
        return (double) linked.get();
    }

    private static double loadSecondHeightFloor() {
        ConstantLinkage linked = ConstantLinkage.cells.get(13);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(13, ConstantLinkage.constant(constantBootstrap(), MethodHandles.lookup(), "", double.class, -4777063526032872926L, -1561850773), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(13, null, error);
            }
        }
        return (double) linked.get();
    }

    private static double loadIdleVerticalMotion() {
        ConstantLinkage linked = ConstantLinkage.cells.get(14);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(14, ConstantLinkage.constant(constantBootstrap(), MethodHandles.lookup(), "", double.class, 7381827809328261310L, 1253328985), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(14, null, error);
            }
        }
        return (double) linked.get();
    }

    private static double loadQueryInset() {
        ConstantLinkage linked = ConstantLinkage.cells.get(15);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(15, ConstantLinkage.constant(constantBootstrap(), MethodHandles.lookup(), "", double.class, -3523631383817732623L, 1599634786), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(15, null, error);
            }
        }
        return (double) linked.get();
    }

    /**
     * Resolves through the string bootstrap instead of the double one, passing a String argument
     * where the double loaders pass a long.
     */
    private static String loadLiquidNote() {
        ConstantLinkage linked = ConstantLinkage.cells.get(16);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(16, ConstantLinkage.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class, "", 568644148), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(16, null, error);
            }
        }
        return (String) linked.get();
    }

    /**
     * Looks up a method with the same name as the double bootstrap but a different type, so the
     * two handles resolve to distinct overloads; cached in cell 17.
     */
    private static MethodHandle stringBootstrap() {
        ConstantLinkage linked = ConstantLinkage.cells.get(17);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(17, MethodHandles.lookup().findStatic(ConstantBootstrap.class, "a", stringBootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = ConstantLinkage.keep(17, null, ConstantLinkage.failure(error));
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(17, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Differs from the double bootstrap type in its fourth parameter and in returning String
     * instead of Object.
     */
    private static MethodType stringBootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, String.class, int.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static double loadRemotePushStrength() {
        ConstantLinkage linked = ConstantLinkage.cells.get(18);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(18, ConstantLinkage.constant(constantBootstrap(), MethodHandles.lookup(), "", double.class, 6223943551829548213L, 223628401), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(18, null, error);
            }
        }
        return (double) linked.get();
    }

    private static double loadLocalPushStrength() {
        ConstantLinkage linked = ConstantLinkage.cells.get(19);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(19, ConstantLinkage.constant(constantBootstrap(), MethodHandles.lookup(), "", double.class, 6654805237052938572L, 813004386), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(19, null, error);
            }
        }
        return (double) linked.get();
    }

    /**
     * The only float constant; constant converts the bootstrap result to float before it is boxed
     * and cached.
     */
    private static float loadWidthDivisor() {
        ConstantLinkage linked = ConstantLinkage.cells.get(23);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(23, ConstantLinkage.constant(constantBootstrap(), MethodHandles.lookup(), "", float.class, -8082084762980799290L, -1815241945), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(23, null, error);
            }
        }
        return (float) linked.get();
    }

    private static double loadMaxXInset() {
        ConstantLinkage linked = ConstantLinkage.cells.get(24);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(24, ConstantLinkage.constant(constantBootstrap(), MethodHandles.lookup(), "", double.class, 5513897554144887638L, 1205431877), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(24, null, error);
            }
        }
        return (double) linked.get();
    }

    /**
     * Cell 26; serves as a default flow component in resolveCollisions and as a default horizontal
     * limit in applyPushback.
     */
    private static double loadHorizontalPushDefault() {
        ConstantLinkage linked = ConstantLinkage.cells.get(26);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(26, ConstantLinkage.constant(constantBootstrap(), MethodHandles.lookup(), "", double.class, -5995539958821117010L, -712822765), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(26, null, error);
            }
        }
        return (double) linked.get();
    }

    /**
     * Squared, so applyPushback can compare it with the squared sum length without a square root.
     */
    private static double loadMinFlowLengthSquared() {
        ConstantLinkage linked = ConstantLinkage.cells.get(27);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(27, ConstantLinkage.constant(constantBootstrap(), MethodHandles.lookup(), "", double.class, -5906099919366666008L, -115448456), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(27, null, error);
            }
        }
        return (double) linked.get();
    }

    /**
     * Cell 28; the numerator divided by the sample count in applyPushback.
     */
    private static double loadSampleNumerator() {
        ConstantLinkage linked = ConstantLinkage.cells.get(28);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(28, ConstantLinkage.constant(constantBootstrap(), MethodHandles.lookup(), "", double.class, -3504815125191294898L, 1789250425), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(28, null, error);
            }
        }
        return (double) linked.get();
    }

    private static double loadPushLimitThreshold() {
        ConstantLinkage linked = ConstantLinkage.cells.get(29);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(29, ConstantLinkage.constant(constantBootstrap(), MethodHandles.lookup(), "", double.class, -5095017643000451346L, 1647368128), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(29, null, error);
            }
        }
        return (double) linked.get();
    }

    /**
     * Cell 30, the highest index, which the 31-slot cell array still covers.
     */
    private static double loadVerticalPushScale() {
        ConstantLinkage linked = ConstantLinkage.cells.get(30);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(30, ConstantLinkage.constant(constantBootstrap(), MethodHandles.lookup(), "", double.class, 826624897293198544L, 1469134049), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(30, null, error);
            }
        }
        return (double) linked.get();
    }

    // Lazily resolved constants and bootstrap handles, cached once per cell.
    private static final class ConstantLinkage {
        /**
         * Indices 0 to 30; a slot stays null until its loader first runs and is never replaced
         * after that.
         */
        static final AtomicReferenceArray<ConstantLinkage> cells = new AtomicReferenceArray<>(31);
        /**
         * keep is given either a value with a null error or a null value with an error, never
         * both.
         */
        final Object value;
        final LinkageError error;

        ConstantLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet only fills an empty slot, so a losing thread's object is dropped and the
         * stored winner is returned.
         */
        static ConstantLinkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new ConstantLinkage(value, error));
            return cells.get(cell);
        }

        /**
         * A cached failure is rethrown on every call, so a constant that failed once never
         * resolves later.
         */
        Object get() {
            if (error != null) throw error;
            return value;
        }

        /**
         * Requires the bootstrap to return a CallSite whose target type equals the third argument.
         * Errors pass through unchanged, and any other throwable is wrapped in
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) result).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Rejects handles whose first parameter is not a Lookup. The result is then passed through
         * an identity handle of the requested class, so invoke converts it to that type, for
         * example unboxing to double, and a mismatch becomes a BootstrapMethodError.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Reuses an existing LinkageError cause. Otherwise it maps IllegalAccessException,
         * NoSuchMethodException and NoSuchFieldException to their Error counterparts, and any
         * other exception to IncompatibleClassChangeError. The cause is set to the underlying
         * cause, or to the exception itself when there is none.
         */
        static LinkageError failure(ReflectiveOperationException error) {
            if (error.getCause() instanceof LinkageError) return (LinkageError) error.getCause();
            LinkageError translated = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) translated = new IllegalAccessError(error.getMessage());
            if (error instanceof NoSuchMethodException) translated = new NoSuchMethodError(error.getMessage());
            if (error instanceof NoSuchFieldException) translated = new NoSuchFieldError(error.getMessage());
            translated.initCause(error.getCause() == null ? error : error.getCause());
            return translated;
        }

        /**
         * The cast to T is erased, so the given throwable is thrown unchanged while the compiler
         * treats it as T. The RuntimeException return type lets callers write throw pass(e).
         */
        static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
            throw (T) error;
        }
    }
}

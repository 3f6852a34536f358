/*
 * Captures a player's movement state, reach region and the block and chunk data around it when
 * constructed, so that isUnchanged can later report whether those inputs still hold. The
 * constructor builds the region, lets the trigger handler update against it, fills a shape cache
 * over a cube around the region origin and records the chunk sections covering a square around
 * that origin. isUnchanged compares each captured value with the player's current state and defers
 * to the caller's cache only when all agree. Numeric parameters come from a bootstrap method,
 * resolved on first use and cached per slot in the nested linkage class.
 */
package app.epsilon;

import com.github.retrooper.packetevents.protocol.entity.pose.EntityPose;
import com.github.retrooper.packetevents.protocol.item.type.ItemType;
import com.github.retrooper.packetevents.protocol.player.GameMode;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReferenceArray;

final class ShapeCheck {
    /**
     * Region built from the player's tracker; its origin, radius and spans size both the
     * shape-cache cube and the chunk window, and isSameBox reads its anchors and bounds.
     */
    final ReachRegion position;
    /**
     * Position at construction; isUnchanged demands exact double equality, so any movement,
     * however small, invalidates the snapshot.
     */
    private final double lastX;
    private final double lastY;
    private final double lastZ;
    /**
     * Walk and fly speed attribute values read at construction and later compared exactly.
     */
    private final double walkSpeed;
    private final double flySpeed;
    private final Vec3 world;
    private final EntityPose pose;
    private final float eyeHeight;
    /**
     * World-state entries captured for isUnchanged, which passes them back to
     * worldState.replaceEntries and requires a true result.
     */
    private final Map attributes;
    /**
     * Link graph captured here and later checked with isEqualTo against the current one, using the
     * tracker.
     */
    private final ParentForest entityData;
    /**
     * Filled once by the constructor over the cube around the region origin; isUnchanged hands it
     * to the caller's cache for comparison.
     */
    private final ShapeCache shapeCache = new ShapeCache();
    /**
     * Chunk sections in row-major order with X varying fastest: slot i holds cell (minChunkX + i %
     * chunkCountX, minChunkZ + i / chunkCountX).
     */
    private final ChunkColumn[] chunks;
    private final int minChunkX;
    private final int minChunkZ;
    /**
     * Only the X count is stored; the Z count is recovered as chunks.length / chunkCountX.
     */
    private final int chunkCountX;
    private final ItemType heldItemType;
    /**
     * Mount tag while the player is in a vehicle, null otherwise.
     */
    private final NbtTag vehicle;
    private final GameMode gameMode;
    final Map valueCache = new HashMap<>();
    ChunkRegion collisionResult;

    /**
     * Reads physics, attributes, world state and inventory in one pass; everything captured here
     * is what isUnchanged later compares.
     */
    ShapeCheck(PredictionPlayer player) {
        this.position = new ReachRegion(player.tracker);
        NodeState physics = player.physics;
        this.lastX = physics.posX;
        this.lastY = physics.posY;
        this.lastZ = physics.posZ;
        // Kept by reference and compared with equals in isUnchanged.
        this.world = physics.facing;
        this.pose = physics.getPose();
        this.eyeHeight = physics.getEyeHeight();
        this.walkSpeed = physics.getAttributes().getValue(AttributeKeys.WALK_SPEED);
        this.flySpeed = physics.getAttributes().getValue(AttributeKeys.FLY_SPEED);
        this.attributes = player.worldState.getEntries();
        this.entityData = player.worldState.linkGraph;
        // Runs before the region's origin, radius and spans are read, so the cache cube and chunk
        // window are computed from the region as it stands after this call.
        player.triggerHandler.update(player, this.position);
        // The cube reaches radius blocks from the origin on every axis; e.g. origin (10, 64, 10)
        // with radius 3 gives the box (7, 61, 7) to (13, 67, 13).
        double margin = this.position.radius();
        this.shapeCache.fill(player, this.position.originX() - margin, this.position.originY() - margin, this.position.originZ() - margin,
                this.position.originX() + margin, this.position.originY() + margin, this.position.originZ() + margin);
        // Horizontal reach uses the larger of the two spans plus a resolved extra radius, so the
        // chunk window is square around the origin.
        double radius = Math.max(this.position.spanX(), this.position.spanZ()) + extraRadius();
        // Floor then arithmetic right shift turns a coordinate into a cell index; >> rounds toward
        // negative infinity, so a floored -1 lands in cell -1 rather than 0.
        this.minChunkX = MathHelper.floorToInt(this.position.originX() - radius) >> shiftMinX();
        this.minChunkZ = MathHelper.floorToInt(this.position.originZ() - radius) >> shiftMinZ();
        // Counts are inclusive of both edges: a window from cell -2 to cell 1 gives 1 - (-2) + 1 =
        // 4 cells.
        this.chunkCountX = (MathHelper.floorToInt(this.position.originX() + radius) >> shiftMaxX()) - this.minChunkX + 1;
        int chunkCountZ = (MathHelper.floorToInt(this.position.originZ() + radius) >> shiftMaxZ()) - this.minChunkZ + 1;
        this.chunks = new ChunkColumn[this.chunkCountX * chunkCountZ];

        // Fills the grid row by row; e.g. with chunkCountX = 3, index 4 maps to (minChunkX + 1,
        // minChunkZ + 1).
        for (int index = 0; index < this.chunks.length; ++index) {
            this.chunks[index] = player.modifiers.getSection(this.minChunkX + index % this.chunkCountX, this.minChunkZ + index / this.chunkCountX);
        }

        this.heldItemType = player.container.heldItem().getType();
        this.vehicle = findVehicle(player);
        // Game mode is looked up by the player's uuid, the same key isUnchanged uses.
        this.gameMode = player.worldState.getGameMode(player.entityData.uuid);
    }

    /**
     * Returns the mount's tag while mounted and null otherwise; isUnchanged evaluates the same
     * expression so both sides follow the same rule.
     */
    private static NbtTag findVehicle(PredictionPlayer player) {
        return VehicleUtils.isInVehicle(player) ? player.container.getMount().getTag() : null;
    }

    /**
     * Answers true only when every captured value still matches the player and the caller's cache
     * reports a match over the same cube against the stored shape cache; each failed check leads
     * to false.
     */
    final boolean isUnchanged(PredictionPlayer player, ShapeCache cache) {
        // A non-null world access makes the snapshot unusable, and the method answers false.
        if (player.modifiers.getWorldAccess() != null) {
            if (entryGuard() == 0) {
                while (true) {
                    if (entryGuard() == 0) {
                        return false;
                    }
                }
            }
            return false;
        }
        NodeState physics = player.physics;
        // Exact comparison of doubles: even a tiny change in X, Y or Z fails.
        if (physics.posX == this.lastX) {
            if (branchGuard() == 0) {
                while (true) {
                    if (loopGuard() == 0) {
                        break;
                    }
                }
            }
            if (physics.posY == this.lastY && physics.posZ == this.lastZ
                    && (physics.facing.equals(this.world) && physics.getPose() == this.pose)) {
                if (exitGuard() == 0) {
                    while (true) {
                        if (branchGuard() == 0) {
                            break;
                        }
                    }
                }
                if (physics.getEyeHeight() == this.eyeHeight
                        && physics.getAttributes().getValue(AttributeKeys.WALK_SPEED) == this.walkSpeed) {
                    if (physics.getAttributes().getValue(AttributeKeys.FLY_SPEED) == this.flySpeed) {
                        // replaceEntries must return true for the stored entries, and the link
                        // graph must equal the stored one as judged against the tracker.
                        if (player.worldState.replaceEntries(this.attributes)
                                && player.worldState.linkGraph.isEqualTo(this.entityData, player.tracker)) {
                            // Item types are compared by reference, so two distinct type objects
                            // count as a change.
                            if (this.heldItemType == player.container.heldItem().getType()) {
                                // Objects.equals treats two nulls as equal, so a player who stays
                                // unmounted passes; mounting, dismounting or a different tag
                                // fails.
                                if (Objects.equals(this.vehicle, VehicleUtils.isInVehicle(player) ? player.container.getMount().getTag() : null)) {
                                    if (branchGuard() == 0) {
                                        while (true) {
                                            if (loopGuard() == 0) {
                                                break;
                                            }
                                        }
                                    }
                                    // Game mode is compared by identity for the same uuid used at
                                    // construction.
                                    if (this.gameMode == player.worldState.getGameMode(player.entityData.uuid)) {
                                        if (entryGuard() == 0) {
                                            while (true) {
                                                if (loopGuard() == 0) {
                                                    break;
                                                }
                                            }
                                        }
                                        // Only when the region's block anchors and bounds still
                                        // line up do the chunk and shape checks run.
                                        if (this.isSameBox(player)) {
                                            // Sections are compared by identity: a section object
                                            // that was replaced, even with the same contents,
                                            // fails the check.
                                            for (int index = 0; index < this.chunks.length; ++index) {
                                                if (player.modifiers.getSection(this.minChunkX + index % this.chunkCountX, this.minChunkZ + index / this.chunkCountX) != this.chunks[index]) {
                                                    return false;
                                                }
                                            }

                                            // Uses the same cube as the constructor's fill, so the
                                            // caller's cache is compared over exactly the captured
                                            // area.
                                            double margin = this.position.radius();
                                            return cache.matches(player, this.position.originX() - margin, this.position.originY() - margin, this.position.originZ() - margin,
                                                    this.position.originX() + margin, this.position.originY() + margin, this.position.originZ() + margin, this.shapeCache);
                                        }
                                    }
                                }
                            }
                            return false;
                        }
                        return false;
                    }
                    if (exitGuard() != 0) {
                        return false;
                    }
                }
            }
        }
        // Any path that did not return above ends here with false.
        while (true) {
            if (exitGuard() == 0) {
                break;
            }
        }
        return false;
    }

    /**
     * A region that is not detailed always matches; otherwise the player's last block coordinates
     * must equal the region anchors and the light-data heightfield bounds, read with the resolved
     * offsets, must equal the region's bounds.
     */
    private boolean isSameBox(PredictionPlayer player) {
        if (!this.position.isDetailed()) {
            if (entryGuard() == 0) {
                while (true) {
                    if (entryGuard() == 0) {
                        return true;
                    }
                }
            }
            return true;
        }
        NodeState physics = player.physics;
        SmoothCursor heightfield = player.modifiers.lightData;
        // Last block X, Y and Z are each checked against the matching anchor before any bounds are
        // read.
        if (physics.lastBlockX == this.position.getAnchorX()) {
            if (branchGuard() == 0) {
                while (true) {
                    if (exitGuard() == 0) {
                        break;
                    }
                }
            }
            if (physics.lastBlockY == this.position.getAnchorY()) {
                if (branchGuard() == 0) {
                    while (true) {
                        if (loopGuard() == 0) {
                            break;
                        }
                    }
                }
                // The heightfield's minimum X, taken with minOffset, must equal the region's
                // minimum X.
                if (physics.lastBlockZ == this.position.getAnchorZ()
                        && heightfield.getMinX(minOffset()) == this.position.minX()) {
                    if (entryGuard() == 0) {
                        while (true) {
                            if (exitGuard() == 0) {
                                break;
                            }
                        }
                    }
                    if (heightfield.getMaxX(maxOffset()) == this.position.maxX()) {
                        if (loopGuard() == 0) {
                            while (true) {
                                if (exitGuard() == 0) {
                                    break;
                                }
                            }
                        }
                        // The heightfield's Y bounds are checked against the region's Z bounds,
                        // each with its own offset.
                        if (heightfield.getMinY(maxOffset()) == this.position.minZ()
                                && heightfield.getMaxY(minOffset()) == this.position.maxZ()) {
                            if (entryGuard() == 0) {
                                while (true) {
                                    if (exitGuard() == 0) {
                                        return true;
                                    }
                                }
                            }
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Extra horizontal radius, resolved on the first call into slot 0 and served from that slot
     * afterwards.
     */
    private static double extraRadius() {
        ShapeConstantLinkage linked = ShapeConstantLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = ShapeConstantLinkage.keep(0,
                        ShapeConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", double.class, -3315045487072627902L,
                                1109498779), null);
            } catch (LinkageError linkageError) {
                linked = ShapeConstantLinkage.keep(0, null, linkageError);
            }
        }
        return (double) linked.get();
    }

    /**
     * Looks up the static bootstrap method a on ConstantDecoder once and caches it in slot 1;
     * every constant getter calls this first, so a failed lookup shows up as the same LinkageError
     * cached in each getter's own slot too.
     */
    private static MethodHandle bootstrapHandle() {
        ShapeConstantLinkage linked = ShapeConstantLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = ShapeConstantLinkage.keep(1,
                        MethodHandles.lookup().findStatic(ConstantDecoder.class, "a", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                linked = ShapeConstantLinkage.keep(1, null, ShapeConstantLinkage.failure(e));
            } catch (LinkageError linkageError) {
                linked = ShapeConstantLinkage.keep(1, null, linkageError);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Bootstrap signature: lookup, name, target type, a long and an int, returning Object; a
     * method with any other signature is not found.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Shift amounts applied to floored X and Z coordinates in the constructor, one each for the
     * lower and upper edge, held in slots 2 to 5.
     */
    private static int shiftMinX() {
        ShapeConstantLinkage linked = ShapeConstantLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = ShapeConstantLinkage.keep(2,
                        ShapeConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", int.class, -8782043107008128330L,
                                -13631863), null);
            } catch (LinkageError linkageError) {
                linked = ShapeConstantLinkage.keep(2, null, linkageError);
            }
        }
        return (int) linked.get();
    }

    private static int shiftMinZ() {
        ShapeConstantLinkage linked = ShapeConstantLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = ShapeConstantLinkage.keep(3,
                        ShapeConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", int.class, -2853661356331672269L,
                                -92007728), null);
            } catch (LinkageError linkageError) {
                linked = ShapeConstantLinkage.keep(3, null, linkageError);
            }
        }
        return (int) linked.get();
    }

    private static int shiftMaxX() {
        ShapeConstantLinkage linked = ShapeConstantLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = ShapeConstantLinkage.keep(4,
                        ShapeConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", int.class, -3699425797662310956L,
                                1347431279), null);
            } catch (LinkageError linkageError) {
                linked = ShapeConstantLinkage.keep(4, null, linkageError);
            }
        }
        return (int) linked.get();
    }

    private static int shiftMaxZ() {
        ShapeConstantLinkage linked = ShapeConstantLinkage.cells.get(5);
        if (linked == null) {
            try {
                linked = ShapeConstantLinkage.keep(5,
                        ShapeConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", int.class, 7741230644196112843L,
                                1651170117), null);
            } catch (LinkageError linkageError) {
                linked = ShapeConstantLinkage.keep(5, null, linkageError);
            }
        }
        return (int) linked.get();
    }

    /**
     * Slots 6 to 9 hold int values that isUnchanged and isSameBox test against zero.
     */
    private static int entryGuard() {
        ShapeConstantLinkage linked = ShapeConstantLinkage.cells.get(6);
        if (linked == null) {
            try {
                linked = ShapeConstantLinkage.keep(6,
                        ShapeConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", int.class, 564609015613751555L,
                                -1687628637), null);
            } catch (LinkageError linkageError) {
                linked = ShapeConstantLinkage.keep(6, null, linkageError);
            }
        }
        return (int) linked.get();
    }

    private static int branchGuard() {
        ShapeConstantLinkage linked = ShapeConstantLinkage.cells.get(7);
        if (linked == null) {
            try {
                linked = ShapeConstantLinkage.keep(7,
                        ShapeConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", int.class, 2287651664942469830L,
                                -1997627886), null);
            } catch (LinkageError linkageError) {
                linked = ShapeConstantLinkage.keep(7, null, linkageError);
            }
        }
        return (int) linked.get();
    }

    private static int loopGuard() {
        ShapeConstantLinkage linked = ShapeConstantLinkage.cells.get(8);
        if (linked == null) {
            try {
                linked = ShapeConstantLinkage.keep(8,
                        ShapeConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", int.class, 6214151582661487305L,
                                -1102261944), null);
            } catch (LinkageError linkageError) {
                linked = ShapeConstantLinkage.keep(8, null, linkageError);
            }
        }
        return (int) linked.get();
    }

    private static int exitGuard() {
        ShapeConstantLinkage linked = ShapeConstantLinkage.cells.get(9);
        if (linked == null) {
            try {
                linked = ShapeConstantLinkage.keep(9,
                        ShapeConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", int.class, 7735055074938936100L,
                                -1523353436), null);
            } catch (LinkageError linkageError) {
                linked = ShapeConstantLinkage.keep(9, null, linkageError);
            }
        }
        return (int) linked.get();
    }

    /**
     * Float arguments for the heightfield bound getters in isSameBox, held in slots 10 and 11.
     */
    private static float minOffset() {
        ShapeConstantLinkage linked = ShapeConstantLinkage.cells.get(10);
        if (linked == null) {
            try {
                linked = ShapeConstantLinkage.keep(10,
                        ShapeConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", float.class, -5744277351907827548L,
                                160315102), null);
            } catch (LinkageError linkageError) {
                linked = ShapeConstantLinkage.keep(10, null, linkageError);
            }
        }
        return (float) linked.get();
    }

    private static float maxOffset() {
        ShapeConstantLinkage linked = ShapeConstantLinkage.cells.get(11);
        if (linked == null) {
            try {
                linked = ShapeConstantLinkage.keep(11,
                        ShapeConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "", float.class, 2910633977942479357L,
                                -1102261944), null);
            } catch (LinkageError linkageError) {
                linked = ShapeConstantLinkage.keep(11, null, linkageError);
            }
        }
        return (float) linked.get();
    }

    // Lazily resolves bootstrapped constants and caches the result or the linkage failure per slot.
    private static final class ShapeConstantLinkage {
        /**
         * One slot per constant, twelve for indices 0 to 11; a null slot means not yet resolved.
         */
        static final AtomicReferenceArray<ShapeConstantLinkage> cells = new AtomicReferenceArray<>(12);
        final Object value;
        final LinkageError error;

        /**
         * When error is non-null it takes precedence in get and value is ignored.
         */
        ShapeConstantLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet stores only into an empty slot, so when threads race the first entry kept
         * wins and every caller returns that stored entry, even if its own attempt differed.
         */
        static ShapeCheck.ShapeConstantLinkage keep(int index, Object value, LinkageError fault) {
            cells.compareAndSet(index, null, new ShapeCheck.ShapeConstantLinkage(value, fault));
            return cells.get(index);
        }

        /**
         * A cached error is rethrown on every call, so a failed resolution is never retried.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        /**
         * Invokes the bootstrap and insists on a CallSite whose target type equals arguments[2]; a
         * wrong kind or type raises ClassCastException or WrongMethodTypeException, which the
         * catch below wraps in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                } else {
                    if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                        throw new WrongMethodTypeException();
                    }

                    return made;
                }
            } catch (Error error) {
                // Errors pass through unchanged; anything else becomes BootstrapMethodError,
                // itself a LinkageError, so getters cache it while other Errors escape uncached.
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Rejects a bootstrap taking fewer than two parameters or not starting with Lookup, then
         * passes the result through an identity handle for the requested class, so a value of the
         * wrong type fails instead of being cached.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                } else {
                    return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Maps a reflective lookup failure to a LinkageError that the getters can cache and
         * rethrow.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            Object linkageError;
            // A LinkageError cause is reused as is.
            if (thrown.getCause() instanceof LinkageError) {
                linkageError = (LinkageError) thrown.getCause();
            } else {
                // Defaults to IncompatibleClassChangeError, narrowed by the exception's kind; the
                // cause becomes the original's cause, or the original itself when it has none.
                linkageError = new IncompatibleClassChangeError(thrown.getMessage());
                if (thrown instanceof IllegalAccessException) {
                    linkageError = new IllegalAccessError(thrown.getMessage());
                }

                if (thrown instanceof NoSuchMethodException) {
                    linkageError = new NoSuchMethodError(thrown.getMessage());
                }

                if (thrown instanceof NoSuchFieldException) {
                    linkageError = new NoSuchFieldError(thrown.getMessage());
                }

                ((LinkageError) linkageError).initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            }

            return (LinkageError) linkageError;
        }

        /**
         * Rethrows any throwable without a checked declaration, since the cast to T is erased; the
         * RuntimeException return type lets callers write throw pass(e).
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}

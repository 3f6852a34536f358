package app.epsilon;

import java.util.List;

/**
 * The base world a branch ticks through (SessionWorldView.getAttributes): the branch's own blocks
 * (its WorldChunk, read with the block-state table) and nothing beside them. It holds no vehicle,
 * no follower branch, no pending box check and no tracked entity shapes, so the tick's hooks for
 * those change nothing and its lookups of them find none. The blocks are read the way Collider
 * reads them (WorldChunk.getLight gives a cell's block state).
 */
final class BranchWorld implements World {
    private final PredictionPlayer branch;
    private final BlockStateLookup blocks;

    BranchWorld(PredictionPlayer branch, BlockStateLookup blocks) {
        this.branch = branch;
        this.blocks = blocks;
    }

    // Nothing calls these; nothing says what they answer.
    private static UnsupportedOperationException uncalled(String member) {
        return new UnsupportedOperationException("nothing calls World." + member);
    }

    /** Whether the extent of any block's shape meets the box (corners x1, y1, z1 and x2, y2, z2). */
    @Override
    public boolean intersectsBox(double x1, double y1, double z1, double x2, double y2, double z2) {
        BoundingBox box = new BoundingBox(Math.min(x1, x2), Math.min(y1, y2), Math.min(z1, z2), Math.max(x1, x2),
                Math.max(y1, y2), Math.max(z1, z2));
        for (int x = (int) Math.floor(box.minX()); x <= (int) Math.floor(box.maxX()); x++) {
            for (int y = (int) Math.floor(box.minY()); y <= (int) Math.floor(box.maxY()); y++) {
                for (int z = (int) Math.floor(box.minZ()); z <= (int) Math.floor(box.maxZ()); z++) {
                    int shape = blocks.shapeIndex(branch.modifiers.getLight(x, y, z));
                    if (!blocks.isEmptyShape(shape) && box.intersects(x + blocks.minCoord(shape, 0),
                            y + blocks.minCoord(shape, 1), z + blocks.minCoord(shape, 2), x + blocks.maxCoord(shape, 0),
                            y + blocks.maxCoord(shape, 1), z + blocks.maxCoord(shape, 2))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /** Free when no block collides with the box; the base world holds no entity that the filter could let through. */
    @Override
    public boolean isSpaceFree(BoundingBox box, Object filter) {
        return !intersectsBox(box.minX(), box.minY(), box.minZ(), box.maxX(), box.maxY(), box.maxZ());
    }

    /** No fluid is tracked in any block: every block has the state of a dry one. */
    @Override
    public MovementState3 getState(int x, int y, int z) {
        return MovementState3.DEFAULT;
    }

    /** The box the branch stands in. */
    @Override
    public BoundingBox getBlockAt() {
        return branch.physics.getBoundingBox();
    }

    /** The branch's world is the one the client runs, not a remote one. */
    @Override
    public boolean isRemote() {
        return false;
    }

    /** No entity shapes are tracked (SessionWorldView.isCompatible), so no box adds to the blocks. */
    @Override
    public List findBlocks(BoundingBox box) {
        return List.of();
    }

    /** The plain block-state table has no climbable block. */
    @Override
    public boolean isClimbing() {
        return false;
    }

    /** Nothing moves together with the branch. */
    @Override
    public PredictionPlayer pairedSession() {
        return null;
    }

    /** The base world leaves no branch pending. */
    @Override
    public PredictionPlayer pendingBranch() {
        return null;
    }

    /** The motion the branch has. */
    @Override
    public Vec3 currentMotion() {
        NodeState state = branch.physics;
        return new Vec3(state.motionX, state.motionY, state.motionZ);
    }

    /** The world the player is in takes part in every tick the client runs. */
    @Override
    public boolean isActive() {
        return true;
    }

    /** No frame is known: the branch has no follow-up region. */
    @Override
    public Shape3 getChunkProvider() {
        return Shape3.DEFAULT;
    }

    /** No aim sample is held for the branch. */
    @Override
    public AimSample getWeather() {
        return null;
    }

    // The tick's hooks: the base world holds no vehicle, pending box check, container or state of
    // its own to prepare, update, flush or suspend, so they change nothing.

    @Override
    public void prepare() {
    }

    @Override
    public void markDirty() {
    }

    @Override
    public void beginUpdate() {
    }

    @Override
    public void endUpdate() {
    }

    @Override
    public void flush() {
    }

    @Override
    public void suspend() {
    }

    @Override
    public void tickContainer() {
    }

    @Override
    public void unload() {
    }

    @Override
    public void updateRiding() {
    }

    @Override
    public void onPositionClamped() {
    }

    @Override
    public void onReplayContact() {
    }

    @Override
    public void finishTransition(NodeState state) {
    }

    /** With no pending box check, no check was counted down this tick, so none passes. */
    @Override
    public boolean checkPendingBox(BoundingBox box) {
        return false;
    }

    @Override
    public void onRidingJump(int power) {
        throw new UnsupportedOperationException("the mount a branch rides is held nowhere");
    }

    /**
     * The branch's world runs one tick on its own (MovementPredictor.simulateFor ticks a copy of the
     * branch through it): its tick rate counts down and its border moves on, as at the end of a
     * resolved tick (WorldChunk.settle).
     */
    @Override
    public void tick() {
        branch.modifiers.settle();
    }

    @Override
    public List getPlayers() {
        throw new UnsupportedOperationException("the passes of the world are held nowhere");
    }

    @Override
    public WorldResult result() {
        throw new UnsupportedOperationException("the steps emitted into the world are held nowhere");
    }

    /** The box the branch stands in, as a shape: no tracked entity adds hits or faces to it. */
    @Override
    public BoundedShape getBounds() {
        return branch.physics.boundingShape();
    }

    @Override
    public void saveAll() {
        throw new UnsupportedOperationException("a saved state of the world is held nowhere");
    }

    @Override
    public void addAll(List entities) {
        throw new UnsupportedOperationException("the hits of the world are held nowhere");
    }

    @Override
    public void reset() {
        throw new UnsupportedOperationException("a saved state of the world is held nowhere");
    }

    @Override
    public boolean isLoaded() {
        throw uncalled("isLoaded");
    }

    @Override
    public PredictionPlayer getEntities() {
        throw uncalled("getEntities");
    }

    @Override
    public boolean isPaused() {
        throw uncalled("isPaused");
    }

    @Override
    public void scheduleUpdate() {
        throw uncalled("scheduleUpdate");
    }

    @Override
    public boolean canPlace(BoundingBox box) {
        throw uncalled("canPlace");
    }

    @Override
    public PredictionPlayer getSpawnPoint() {
        throw uncalled("getSpawnPoint");
    }

    @Override
    public boolean setBlock(BoundingBox box, boolean flag) {
        throw uncalled("setBlock");
    }

    @Override
    public CountHolder getRules() {
        throw uncalled("getRules");
    }

    @Override
    public boolean isDay() {
        throw uncalled("isDay");
    }

    @Override
    public void setTime(int time) {
        throw uncalled("setTime");
    }

    @Override
    public void refresh() {
        throw uncalled("refresh");
    }
}

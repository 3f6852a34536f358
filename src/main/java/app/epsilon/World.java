package app.epsilon;

import java.util.List;

/**
 * Block lookups use int coordinates, while box tests use double corners.
 */
public interface World {

    void tick();

    boolean isLoaded();

    void unload();

    PredictionPlayer getEntities();

    void flush();

    void saveAll();

    Shape3 getChunkProvider();

    BoundingBox getBlockAt();

    /**
     * Takes two corners: x1, y1, z1 first, then x2, y2, z2.
     */
    boolean intersectsBox(double x1, double y1, double z1, double x2, double y2, double z2);

    MovementState3 getState(int x, int y, int z);

    boolean isRemote();

    boolean isPaused();

    void scheduleUpdate();

    void markDirty();

    /**
     * Raw List, so the element type is not checked.
     */
    List getPlayers();

    boolean canPlace(BoundingBox box);

    PredictionPlayer getSpawnPoint();

    boolean setBlock(BoundingBox box, boolean flag);

    List findBlocks(BoundingBox box);

    CountHolder getRules();

    boolean isDay();

    void setTime(int time);

    AimSample getWeather();

    void refresh();

    void reset();

    BoundedShape getBounds();

    void addAll(List entities);

    // The tick cycle MoveResolver runs a branch's world through: prepare before the move, the
    // update bracket around the speed and follow-up changes, suspend when the branch waits.
    void prepare();

    /** Whether the world takes part in the tick; an inactive one is simulated once, plainly. */
    boolean isActive();

    void suspend();

    void beginUpdate();

    void endUpdate();

    /** The motion an airborne state keeps from the world. */
    Vec3 currentMotion();

    /** The branch that moves together with this world's branch, or null. */
    PredictionPlayer pairedSession();

    /** The branch a collision resolve left pending, or null. */
    PredictionPlayer pendingBranch();

    void tickContainer();

    void finishTransition(NodeState state);

    WorldResult result();

    // What a movement tick (ConstantLinker) tells the world or asks it about the player.

    /** Ticks the vehicle the player rides, before the player's own move. */
    void updateRiding();

    /** Whether the pending box check that was counted down this tick passes for the box. */
    boolean checkPendingBox(BoundingBox box);

    /** The world border moved the player back inside. */
    void onPositionClamped();

    /** A replayed move touched blocks that act on contact. */
    void onReplayContact();

    /** Whether the box is free of collision for the given filter. */
    boolean isSpaceFree(BoundingBox box, Object filter);

    /** The player's mount jumps with the given power. */
    void onRidingJump(int power);

    /** Whether the player is on a climbable block. */
    boolean isClimbing();
}

package app.epsilon;

import java.util.List;
import java.util.Optional;

/**
 * The base world view of one player's session, which every predicted branch of the player holds
 * (PredictionPlayer.triggerHandler): it answers from what the session tracks of the player (its
 * health, clock, position and entity id) and from the branch's own state. ScopedDelegate wraps it
 * to run its calls in a scope. What the session tracks nowhere (the block-state table, a simulated
 * world to tick a branch through, the targets and shapes around the player) it refuses with an
 * UnsupportedOperationException that names what is missing.
 */
final class SessionWorldView implements WorldAccess {
    private final PlayerContext context;

    SessionWorldView(PlayerContext context) {
        this.context = context;
    }

    private static UnsupportedOperationException untracked(String what) {
        return new UnsupportedOperationException("the session tracks no " + what);
    }

    /** The base view is its own view. */
    @Override
    public WorldAccess getView() {
        return this;
    }

    @Override
    public Binding4 getBinding(PredictionPlayer session) {
        throw untracked("block-state table (Binding4)");
    }

    /** This view, with its calls run in the context's scope. */
    @Override
    public WorldAccess withContext(NbtHolder context) {
        return new ScopedDelegate(this, context);
    }

    /** Drops what the branch holds for the server to confirm: its pending teleport, interaction and position. */
    @Override
    public void clearPending(PredictionPlayer session) {
        session.pendingTeleport = null;
        session.pendingInteraction = null;
        session.pendingPosition = null;
        session.teleportTarget = null;
    }

    @Override
    public void setMode(PredictionPlayer session, byte mode) {
        throw untracked("mode of a branch");
    }

    /** Takes the branch back to where the player is, at rest. */
    @Override
    public void reset(PredictionPlayer session) {
        Vec3 at = context.position().current();
        session.setPosition(at.x(), at.y(), at.z());
        session.physics.setMotion(0, 0, 0);
        session.velocity = Vec3.ORIGIN;
        clearPending(session);
    }

    @Override
    public InteractAction spawnAt(PredictionPlayer session, float value) {
        throw untracked("spawn target");
    }

    /** The offset of the player's eyes from its feet. */
    @Override
    public Vec3 sample(PredictionPlayer session, float value) {
        return new Vec3(0, session.physics.getEyeHeight(), 0);
    }

    @Override
    public void fill(PredictionPlayer session, float value, float[] values) {
        throw untracked("samples to fill");
    }

    @Override
    public InteractAction scaleBy(PredictionPlayer session, float value) {
        throw untracked("scaled target");
    }

    @Override
    public ScopedHandle getCollider(PredictionPlayer session) {
        throw untracked("collider");
    }

    @Override
    public void applyEffect(PredictionPlayer session, Move move) {
        throw untracked("effects to apply");
    }

    /** A branch takes part while its input is live and it is alive. */
    @Override
    public boolean isActive(PredictionPlayer session) {
        return session.inputEnabled && !isDead(session);
    }

    @Override
    public void applyVelocity(PredictionPlayer session, Bounds bounds, float value) {
        throw untracked("velocity bounds");
    }

    @Override
    public void removeVelocity(PredictionPlayer session, Bounds bounds) {
        throw untracked("velocity bounds");
    }

    @Override
    public void checkMovement(PredictionPlayer session, double x1, double y1, double z1, double x2, double y2,
                              double z2, MovementValidator validator) {
        throw untracked("blocks to check a move against");
    }

    @Override
    public void moveTo(PredictionPlayer session, Bounds bounds, double x1, double y1, double z1, double x2,
                       double y2, double z2) {
        throw untracked("blocks to move through");
    }

    @Override
    public void updateBounds(PredictionPlayer session, Bounds bounds, boolean flag, double[] values, int index) {
        throw untracked("block bounds");
    }

    @Override
    public int countBlocks(PredictionPlayer session, int x, int y, int z) {
        throw untracked("block counts");
    }

    @Override
    public boolean canPlace(PredictionPlayer session, int x, int y, int z, ChunkContext context) {
        throw untracked("block-state table to test a placement against");
    }

    @Override
    public boolean canInteract(PredictionPlayer session, ChunkContext context) {
        throw untracked("block-state table to test an interaction against");
    }

    @Override
    public void addListener(PredictionPlayer session, int id, Visitor visitor) {
        throw untracked("block shapes to visit");
    }

    @Override
    public boolean isCompatible(PredictionPlayer session, EntityTarget target, Vec3 position) {
        throw untracked("entity shapes");
    }

    @Override
    public void handlePacket(PredictionPlayer session, Verdict verdict) {
        throw untracked("verdict handler");
    }

    @Override
    public ScopedContext openScope(PredictionPlayer session) {
        throw untracked("scope");
    }

    @Override
    public void setInput(PredictionPlayer session, AimSample sample) {
        throw untracked("aim input");
    }

    /** The player's health as the server last told the client. */
    @Override
    public float getHealth(PredictionPlayer session) {
        return context.health().value();
    }

    @Override
    public Frame getInventory(PredictionPlayer session) {
        throw untracked("inventory frame");
    }

    @Override
    public World getAttributes(PredictionPlayer session) {
        throw untracked("simulated world (World) to tick a branch through");
    }

    @Override
    public HandInteraction2 resolve(PredictionPlayer session, Action2 action) {
        throw untracked("hand interactions");
    }

    @Override
    public Stage getTile(PredictionPlayer session, int x, int y, int z) {
        throw untracked("dig stage of a block");
    }

    @Override
    public CheckContext getEquipment(PredictionPlayer session) {
        throw untracked("equipment kind");
    }

    /** The server tick the client is in. */
    @Override
    public int getTickCount(PredictionPlayer session) {
        return context.clock().tick();
    }

    @Override
    public int[] getSlots(PredictionPlayer session, boolean flag) {
        throw untracked("slot list");
    }

    @Override
    public Settings getSettings(PredictionPlayer session) {
        throw untracked("settings");
    }

    @Override
    public boolean isReady(PredictionPlayer session) {
        return session.ready;
    }

    /** Dead when the server last told the client that its health is gone. */
    @Override
    public boolean isDead(PredictionPlayer session) {
        return context.health().value() <= 0;
    }

    /** The player, the tick and where the branch stands. */
    @Override
    public String describe(PredictionPlayer session, Tick tick) {
        NodeState at = session.physics;
        return session.entityData.name + " at " + tick + ": " + at.posX + ", " + at.posY + ", " + at.posZ;
    }

    @Override
    public boolean hasPermission(PredictionPlayer session, Extent4 extent) {
        throw untracked("block permissions");
    }

    /** Whether the block position is inside the world's height. */
    @Override
    public boolean isInside(PredictionPlayer session, int x, int y, int z) {
        int bottom = -64;
        return y >= bottom && y < bottom + context.tracker().worldHeight();
    }

    @Override
    public List getNearby(PredictionPlayer session) {
        throw untracked("nearby entities");
    }

    @Override
    public boolean matchesFilter(PredictionPlayer session, Optional filter) {
        throw untracked("target filter");
    }

    @Override
    public void sendUpdate(PredictionPlayer session, Extent4 extent) {
        throw untracked("block updates to send");
    }

    @Override
    public void sendAll(PredictionPlayer session, List items) {
        throw untracked("block updates to send");
    }

    @Override
    public void applyConfig(PredictionPlayer session, Probe2 probe) {
        throw untracked("probe config");
    }

    @Override
    public void applyOptions(PredictionPlayer session, Span4 span) {
        throw untracked("options");
    }

    @Override
    public void applyState(PredictionPlayer session, ByteBlob blob) {
        throw untracked("state blobs");
    }

    @Override
    public List decodeList(byte[] data, int offset) {
        throw untracked("list codec");
    }

    @Override
    public void update(PredictionPlayer session, BoundingBox3 box) {
        throw untracked("blocks and entities to fill the box with");
    }

    @Override
    public void fillBox(PredictionPlayer session, BoundingBox3 box) {
        throw untracked("blocks and entities to fill the box with");
    }

    @Override
    public void expandBox(PredictionPlayer session, BoundingBox3 box, double minX, double minY, double minZ,
                          double maxX, double maxY, double maxZ) {
        throw untracked("blocks and entities to fill the box with");
    }

    @Override
    public void collectBox(PredictionPlayer session, BoundingBox3 box, float value) {
        throw untracked("blocks and entities to fill the box with");
    }

    @Override
    public InteractAction targetOf(PredictionPlayer session) {
        throw untracked("look target");
    }

    /** No frame is known ahead: callers then simulate the branch for one. */
    @Override
    public Shape3 frameFor(PredictionPlayer session) {
        return null;
    }

    @Override
    public boolean isBlocked(PredictionPlayer session, Extent4 extent) {
        throw untracked("blocked positions");
    }
}

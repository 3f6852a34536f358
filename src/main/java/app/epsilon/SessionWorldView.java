package app.epsilon;

import java.util.List;
import java.util.Optional;

/**
 * The base world view of one player's session, which every predicted branch of the player holds
 * (PredictionPlayer.triggerHandler; MovementHandler makes the first branch with it): it answers
 * from what the session tracks of the player (its health and the world's height) and from the
 * branch's own state (its tick, eye height, readiness, pending changes). ScopedDelegate wraps it to
 * run its calls in a scope. A branch's blocks are read with the plain block-state table
 * (BlockStateTable), and it ticks through its own base world (BranchWorld). What nothing in the
 * program holds it refuses with an UnsupportedOperationException that names what is missing: the
 * size of the tracked entities for look targets and reach boxes, the block faces a mask visits, the pending
 * block changes a branch could be blocked by, the item kinds (CheckContext), and what finishing the
 * dig of a block that is there does (getTile). A block change
 * (sendUpdate, sendAll) and a block entity's data (applyConfig) go into the branch's WorldChunk. A
 * member that nothing calls (ScopedDelegate only forwards it) refuses too,
 * unless its name says which of the branch's fields it reads or clears.
 */
final class SessionWorldView implements WorldAccess {
    private static final int WORLD_BOTTOM = -64;
    // What a reach box or look target needs beside the blocks: the tracked entities (SessionEntities)
    // are known by id, kind and position only.
    private static final String ENTITY_BOXES = "the box of a tracked entity (its size)";

    private final PlayerContext context;

    SessionWorldView(PlayerContext context) {
        this.context = context;
    }

    private static UnsupportedOperationException untracked(String what) {
        return new UnsupportedOperationException(what + " is held nowhere");
    }

    // Only ScopedDelegate forwards these; nothing calls them, so nothing says what they answer.
    private static UnsupportedOperationException uncalled(String member) {
        return new UnsupportedOperationException("nothing calls WorldAccess." + member);
    }

    /** The base view is its own view. */
    @Override
    public WorldAccess getView() {
        return this;
    }

    /** The block-state table the branch's blocks are read with. */
    @Override
    public Binding4 getBinding(PredictionPlayer session) {
        return BlockStateTable.PLAIN;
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
        throw uncalled("setMode");
    }

    @Override
    public void reset(PredictionPlayer session) {
        throw uncalled("reset");
    }

    @Override
    public InteractAction spawnAt(PredictionPlayer session, float value) {
        throw uncalled("spawnAt");
    }

    /** The offset of the player's eyes from its feet. */
    @Override
    public Vec3 sample(PredictionPlayer session, float value) {
        return new Vec3(0, session.physics.getEyeHeight(), 0);
    }

    @Override
    public void fill(PredictionPlayer session, float value, float[] values) {
        throw uncalled("fill");
    }

    @Override
    public InteractAction scaleBy(PredictionPlayer session, float value) {
        throw uncalled("scaleBy");
    }

    @Override
    public ScopedHandle getCollider(PredictionPlayer session) {
        throw uncalled("getCollider");
    }

    @Override
    public void applyEffect(PredictionPlayer session, Move move) {
        throw uncalled("applyEffect");
    }

    @Override
    public boolean isActive(PredictionPlayer session) {
        throw uncalled("isActive");
    }

    @Override
    public void applyVelocity(PredictionPlayer session, Bounds bounds, float value) {
        throw uncalled("applyVelocity");
    }

    @Override
    public void removeVelocity(PredictionPlayer session, Bounds bounds) {
        throw uncalled("removeVelocity");
    }

    @Override
    public void checkMovement(PredictionPlayer session, double x1, double y1, double z1, double x2, double y2,
                              double z2, MovementValidator validator) {
        throw uncalled("checkMovement");
    }

    @Override
    public void moveTo(PredictionPlayer session, Bounds bounds, double x1, double y1, double z1, double x2,
                       double y2, double z2) {
        throw uncalled("moveTo");
    }

    @Override
    public void updateBounds(PredictionPlayer session, Bounds bounds, boolean flag, double[] values, int index) {
        throw uncalled("updateBounds");
    }

    @Override
    public int countBlocks(PredictionPlayer session, int x, int y, int z) {
        throw uncalled("countBlocks");
    }

    /** Whether a block can go into the cell: it is inside the world's height and its block has no shape. */
    @Override
    public boolean canPlace(PredictionPlayer session, int x, int y, int z, ChunkContext context) {
        Binding4 blocks = getBinding(session);
        return isInside(session, x, y, z) && blocks.isEmptyShape(blocks.shapeIndex(session.modifiers.getLight(x, y, z)));
    }

    /**
     * Whether the branch, where it now stands, meets none of the blocks the query looks for: no
     * block cell its box covers has a matching shape in the branch's WorldChunk.
     */
    @Override
    public boolean canInteract(PredictionPlayer session, ChunkContext context) {
        BoundingBox box = session.physics.getBoundingBox();
        return !session.modifiers.intersectsShape(context, (int) Math.floor(box.minX()), (int) Math.floor(box.maxX()),
                (int) Math.floor(box.minY()), (int) Math.floor(box.maxY()), (int) Math.floor(box.minZ()),
                (int) Math.floor(box.maxZ()), session.tracker);
    }

    @Override
    public void addListener(PredictionPlayer session, int id, Visitor visitor) {
        // LayerMask (never made) would be told a block for each face bit of its mask; nothing says which.
        throw untracked("the block that each face of a LayerMask's mask names");
    }

    @Override
    public boolean isCompatible(PredictionPlayer session, EntityTarget target, Vec3 position) {
        throw untracked(ENTITY_BOXES);
    }

    @Override
    public void handlePacket(PredictionPlayer session, Verdict verdict) {
        throw uncalled("handlePacket");
    }

    @Override
    public ScopedContext openScope(PredictionPlayer session) {
        throw uncalled("openScope");
    }

    @Override
    public void setInput(PredictionPlayer session, AimSample sample) {
        throw untracked("the look target an aim sample sets");
    }

    /** The player's health as the server last told the client. */
    @Override
    public float getHealth(PredictionPlayer session) {
        return context.health().value();
    }

    @Override
    public Frame getInventory(PredictionPlayer session) {
        throw uncalled("getInventory");
    }

    /** The base world the branch ticks through: its own blocks, read with the block-state table. */
    @Override
    public World getAttributes(PredictionPlayer session) {
        return new BranchWorld(session, getBinding(session));
    }

    @Override
    public HandInteraction2 resolve(PredictionPlayer session, Action2 action) {
        throw uncalled("resolve");
    }

    /**
     * What finishing a dig at the position does to the branch's dig data (PlayerData.applyAction):
     * NONE, nothing, where the branch's world holds no block there (air, or no loaded column). Which
     * of its other stages (a reset cooldown, the dig kept only if validated, the dig taken anew) a
     * block that is there gives rests on what the block is and how far its dig got, held nowhere: the
     * plain block-state table names no block.
     */
    @Override
    public Stage getTile(PredictionPlayer session, int x, int y, int z) {
        if (session.modifiers.getLight(x, y, z) == BlockStateTable.AIR) {
            return Stage.NONE;
        }
        throw untracked("what a block is and how far its dig got");
    }

    @Override
    public CheckContext getEquipment(PredictionPlayer session) {
        throw untracked("the kind of an item (no class implements CheckContext)");
    }

    /** The tick of the client's timeline that the branch has reached. */
    @Override
    public int getTickCount(PredictionPlayer session) {
        return session.tick;
    }

    @Override
    public int[] getSlots(PredictionPlayer session, boolean flag) {
        throw uncalled("getSlots");
    }

    @Override
    public Settings getSettings(PredictionPlayer session) {
        throw uncalled("getSettings");
    }

    @Override
    public boolean isReady(PredictionPlayer session) {
        return session.ready;
    }

    @Override
    public boolean isDead(PredictionPlayer session) {
        return session.isDead;
    }

    @Override
    public String describe(PredictionPlayer session, Tick tick) {
        throw uncalled("describe");
    }

    @Override
    public boolean hasPermission(PredictionPlayer session, Extent4 extent) {
        throw uncalled("hasPermission");
    }

    /** Whether the block position is inside the world's height, which starts at y -64 (WorldTracker). */
    @Override
    public boolean isInside(PredictionPlayer session, int x, int y, int z) {
        return y >= WORLD_BOTTOM && y < WORLD_BOTTOM + context.tracker().worldHeight();
    }

    @Override
    public List getNearby(PredictionPlayer session) {
        throw uncalled("getNearby");
    }

    @Override
    public boolean matchesFilter(PredictionPlayer session, Optional filter) {
        throw uncalled("matchesFilter");
    }

    /** Sets the block at the extent's position to its id in the branch's WorldChunk, if a loaded column holds it. */
    @Override
    public void sendUpdate(PredictionPlayer session, Extent4 extent) {
        session.modifiers = session.modifiers.withBlock(extent.x(), extent.y(), extent.z(), extent.id(),
                session.tracker);
    }

    /** Writes each block (an Extent4) into the branch's WorldChunk, as sendUpdate does. */
    @Override
    public void sendAll(PredictionPlayer session, List items) {
        for (Object item : items) {
            sendUpdate(session, (Extent4) item);
        }
    }

    /** Keeps a block entity's data (at row, column, length: x, y, z) in the branch's WorldChunk, if a loaded column holds it. */
    @Override
    public void applyConfig(PredictionPlayer session, Probe2 probe) {
        session.modifiers = session.modifiers.withBlockEntity(probe.row(), probe.column(), probe.length(),
                probe.payload(), session.tracker);
    }

    /**
     * A block action (a chest's lid, a note, a piston's start) changes nothing that the branch's world
     * holds: the blocks it moves come as the server's block changes, and the block-state table gives a
     * block one shape whatever its action.
     */
    @Override
    public void applyOptions(PredictionPlayer session, Span4 span) {
    }

    /**
     * New biomes for a chunk column change nothing that the branch's world holds: its sections keep
     * the block states of a chunk and not its biomes (PalettedSections skips them), and no movement
     * rule reads a biome.
     */
    @Override
    public void applyState(PredictionPlayer session, ByteBlob blob) {
    }

    @Override
    public List decodeList(byte[] data, int offset) {
        throw uncalled("decodeList");
    }

    @Override
    public void update(PredictionPlayer session, BoundingBox3 box) {
        throw untracked(ENTITY_BOXES);
    }

    @Override
    public void fillBox(PredictionPlayer session, BoundingBox3 box) {
        throw untracked(ENTITY_BOXES);
    }

    @Override
    public void expandBox(PredictionPlayer session, BoundingBox3 box, double minX, double minY, double minZ,
                          double maxX, double maxY, double maxZ) {
        throw untracked(ENTITY_BOXES);
    }

    @Override
    public void collectBox(PredictionPlayer session, BoundingBox3 box, float value) {
        throw untracked(ENTITY_BOXES);
    }

    @Override
    public InteractAction targetOf(PredictionPlayer session) {
        throw untracked(ENTITY_BOXES);
    }

    /** No frame is known ahead: callers then simulate the branch for one. */
    @Override
    public Shape3 frameFor(PredictionPlayer session) {
        return null;
    }

    @Override
    public boolean isBlocked(PredictionPlayer session, Extent4 extent) {
        throw untracked("what blocks a pending block change in a branch");
    }
}

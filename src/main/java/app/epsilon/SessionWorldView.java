package app.epsilon;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * The base world view of one player's session, which every predicted branch of the player holds
 * (PredictionPlayer.triggerHandler; MovementHandler makes the first branch with it): it answers
 * from what the session tracks of the player (its health and the world's height) and of the
 * entities it sees (their kind and position, sized by EntitySizes: look targets) and from the
 * branch's own state (its tick, eye height, readiness, pending changes). ScopedDelegate wraps it to
 * run its calls in a scope. A branch's blocks are read with the plain block-state table
 * (BlockStateTable), and it ticks through its own base world (BranchWorld). What nothing in the
 * program holds it refuses with an UnsupportedOperationException that names what is missing: what
 * a reach region stands for beside its boxes, the block faces a mask visits, the pending
 * block changes a branch could be blocked by, the attack kinds (CheckContext), and what finishing the
 * dig of a block that is there does (getTile). A block change
 * (sendUpdate, sendAll) and a block entity's data (applyConfig) go into the branch's WorldChunk. A
 * member that nothing calls (ScopedDelegate only forwards it) refuses too,
 * unless its name says which of the branch's fields it reads or clears.
 */
final class SessionWorldView implements WorldAccess {
    private static final int WORLD_BOTTOM = -64;
    // What AttackRangeSolver's use of a reach region does not tell beside its blocks' and entities'
    // boxes: its extents (which the solver reads as reach lengths), an entity's active flag and a
    // block's edge boxes.
    private static final String REGION = "what a reach region's extents, active entities and edge boxes stand for";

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
    public BlockStateLookup getBinding(PredictionPlayer session) {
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
        BlockStateLookup blocks = getBinding(session);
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

    /**
     * Whether the point an interaction names on the target entity (from the entity's position, in
     * the packet's float precision) lies in the box of the entity's type; false for an entity the
     * session holds no record of or whose size is not known.
     */
    @Override
    public boolean isCompatible(PredictionPlayer session, EntityTarget target, Vec3 position) {
        BoundingBox box = EntitySizes.boxAt(typeOf(session.worldState, target.slot()), new Vec3(0, 0, 0));
        return box != null
                && (float) box.minX() <= position.x() && position.x() <= (float) box.maxX()
                && (float) box.minY() <= position.y() && position.y() <= (float) box.maxY()
                && (float) box.minZ() <= position.z() && position.z() <= (float) box.maxZ();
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
    public HandInteraction2 resolve(PredictionPlayer session, ReplayedAction action) {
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
        // AttackRangeSolver packs the kind of each attack-range item against the target it looks at,
        // but no code reads an attack range's value, nor tells what makes a kind PRIMARY or SECONDARY.
        throw untracked("the attack kind of an attack-range item");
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
    public boolean hasPermission(PredictionPlayer session, BlockChange extent) {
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
    public void sendUpdate(PredictionPlayer session, BlockChange extent) {
        session.modifiers = session.modifiers.withBlock(extent.x(), extent.y(), extent.z(), extent.id(),
                session.tracker);
    }

    /** Writes each block (an BlockChange) into the branch's WorldChunk, as sendUpdate does. */
    @Override
    public void sendAll(PredictionPlayer session, List items) {
        for (Object item : items) {
            sendUpdate(session, (BlockChange) item);
        }
    }

    /** Keeps a block entity's data (at row, column, length: x, y, z) in the branch's WorldChunk, if a loaded column holds it. */
    @Override
    public void applyConfig(PredictionPlayer session, BlockEntityUpdate probe) {
        session.modifiers = session.modifiers.withBlockEntity(probe.row(), probe.column(), probe.length(),
                probe.payload(), session.tracker);
    }

    /**
     * A block action (a chest's lid, a note, a piston's start) changes nothing that the branch's world
     * holds: the blocks it moves come as the server's block changes, and the block-state table gives a
     * block one shape whatever its action.
     */
    @Override
    public void applyOptions(PredictionPlayer session, BlockActionEvent span) {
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
    public void update(PredictionPlayer session, ReachRegion box) {
        // Only ShapeCheck, which nothing makes, asks for the region around the player.
        throw uncalled("update");
    }

    @Override
    public void fillBox(PredictionPlayer session, ReachRegion box) {
        throw untracked(REGION);
    }

    @Override
    public void expandBox(PredictionPlayer session, ReachRegion box, double minX, double minY, double minZ,
                          double maxX, double maxY, double maxZ) {
        throw untracked(REGION);
    }

    @Override
    public void collectBox(PredictionPlayer session, ReachRegion box, float value) {
        // AttackRangeSolver asks whether the entity it looks at is ready in the gathered region.
        throw untracked("what makes a tracked entity ready");
    }

    /**
     * What the branch's look hits from its eyes, as the game picks it: the nearest block cell with
     * a shape within the block reach (AttributeType.RANGE), unless a tracked entity's box (its
     * type's size at its position) is nearer where the look reaches its face
     * (BoundingBox.calculateOffset); an entity counts within the entity reach (ENTITY_RANGE). A block hit is a ShapeSnapshot (the face it enters by, whether the
     * eyes are inside the block; no world border is tracked), with the sequence of the tick's dig
     * (PlayerData matches a dig against it by that sequence); an entity hit is a EntityHit of the
     * entity's id and the point the look meets it; null when the look hits neither in reach.
     */
    @Override
    public InteractAction targetOf(PredictionPlayer session) {
        NodeState physics = session.physics;
        Vec3 eye = new Vec3(physics.posX, physics.posY + physics.getEyeHeight(), physics.posZ);
        Vec3 look = physics.getLookVector();
        double blockRange = physics.getAttributes().getValue(AttributeType.RANGE);
        double entityRange = physics.getAttributes().getValue(AttributeType.ENTITY_RANGE);
        double range = Math.max(blockRange, entityRange);
        ShapeSnapshot block = blockHit(session, eye, look, range);
        double nearest = block == null ? range : Math.sqrt((block.hitX() - eye.x()) * (block.hitX() - eye.x())
                + (block.hitY() - eye.y()) * (block.hitY() - eye.y()) + (block.hitZ() - eye.z()) * (block.hitZ() - eye.z()));
        double blockDistance = nearest;
        int entity = -1;
        Attackers entities = session.worldState;
        List<Integer> ids = new ArrayList<>(entities.trackedEntities.keySet());
        for (PathElement element : entities.getItems()) {
            ids.add(element.getSeed());
        }
        for (int id : ids) {
            BoundingBox box = EntitySizes.boxAt(typeOf(entities, id), positionOf(entities, id));
            double distance = box == null ? Double.POSITIVE_INFINITY : entry(eye, look, range, box);
            if (distance < nearest) {
                nearest = distance;
                entity = id;
            }
        }
        if (entity >= 0) {
            return nearest < entityRange ? new EntityHit(entity, new Vec3(eye.x() + look.x() * nearest,
                    eye.y() + look.y() * nearest, eye.z() + look.z() * nearest)) : null;
        }
        return block != null && blockDistance < blockRange ? block : null;
    }

    /**
     * The first block cell along the look, within range, whose block has a shape (read with the
     * block-state table as a full cube), or null: the cells are walked from the eyes' cell
     * (RayTraversal), and the look enters the cell's cube where it reaches a face of it
     * (BoundingBox.calculateOffset), or is in it from the eyes.
     */
    private ShapeSnapshot blockHit(PredictionPlayer session, Vec3 eye, Vec3 look, double range) {
        BlockStateLookup blocks = getBinding(session);
        Vec3 end = eye.offset(look.x() * range, look.y() * range, look.z() * range);
        int[] cell = new int[3];
        boolean found = RayTraversal.traverse(eye, end, (x, y, z) -> {
            cell[0] = x;
            cell[1] = y;
            cell[2] = z;
            return !blocks.isEmptyShape(blocks.shapeIndex(session.modifiers.getLight(x, y, z)));
        });
        if (!found) {
            return null;
        }
        Vec3 hit = new BoundingBox(cell[0], cell[1], cell[2], cell[0] + 1, cell[1] + 1, cell[2] + 1)
                .calculateOffset(eye, end);
        boolean inside = hit == null;
        Vec3 at = inside ? eye : hit;
        // Faces by the game's numbering: down, up, north, south, west, east; the look enters by the
        // face nearest the point it reaches on its side, the eyes' own cell by the face it points away from.
        int axis = dominantAxis(look);
        if (!inside) {
            double best = Double.POSITIVE_INFINITY;
            for (int a = 0; a < 3; a++) {
                double side = Math.abs(at.component(a) - (look.component(a) > 0 ? cell[a] : cell[a] + 1));
                if (side < best) {
                    best = side;
                    axis = a;
                }
            }
        }
        int face = FACES[axis] + (look.component(axis) > 0 ? 0 : 1);
        // The hit comes with the dig that the tick recorded (its sequence; 0 for none).
        Frame dig = PlayerSnapshot.of(context.movement().timeline.open(), false, null).moveType();
        return new ShapeSnapshot(cell[0], cell[1], cell[2], face, inside, false, at.x(), at.y(), at.z(),
                dig == null ? 0 : dig.layer());
    }

    // The face a look along the positive axis enters a cell by: west (x), down (y), north (z).
    private static final int[] FACES = {4, 0, 2};

    private static int dominantAxis(Vec3 look) {
        double x = Math.abs(look.x());
        double y = Math.abs(look.y());
        double z = Math.abs(look.z());
        return x >= y && x >= z ? 0 : y >= z ? 1 : 2;
    }

    /**
     * How far along the look (a unit vector) from the eyes, within range, it reaches a face of the
     * box (BoundingBox.calculateOffset); infinity for a miss.
     */
    private static double entry(Vec3 eye, Vec3 look, double range, BoundingBox box) {
        Vec3 hit = box.calculateOffset(eye, eye.offset(look.x() * range, look.y() * range, look.z() * range));
        return hit == null ? Double.POSITIVE_INFINITY : Math.sqrt(hit.subtract(eye).lengthSquared());
    }

    /** Where the session last put a tracked player or another entity, or null. */
    private static Vec3 positionOf(Attackers entities, int id) {
        TrackedPlayer player = entities.trackedEntities.get(id);
        PathElement entity = entities.getItem(id);
        return player != null ? player.position : entity != null ? entity.getPosition() : null;
    }

    /** The registry name of a tracked entity's type (a tracked player's is the player's), or null. */
    private static String typeOf(Attackers entities, int id) {
        if (entities.trackedEntities.containsKey(id)) {
            return "minecraft:player";
        }
        return entities.getItem(id) instanceof EntityState entity ? entity.key : null;
    }

    /** No frame is known ahead: callers then simulate the branch for one. */
    @Override
    public Shape3 frameFor(PredictionPlayer session) {
        return null;
    }

    @Override
    public boolean isBlocked(PredictionPlayer session, BlockChange extent) {
        throw untracked("what blocks a pending block change in a branch");
    }
}

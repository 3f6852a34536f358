package app.epsilon;

import com.github.retrooper.packetevents.protocol.packettype.PacketType.Play.Client;
import com.github.retrooper.packetevents.protocol.packettype.PacketType.Play.Server;
import com.github.retrooper.packetevents.protocol.packettype.PacketTypeCommon;
import com.github.retrooper.packetevents.protocol.player.InteractionHand;
import com.github.retrooper.packetevents.protocol.teleport.RelativeFlag;
import com.github.retrooper.packetevents.protocol.world.BlockFace;
import com.github.retrooper.packetevents.protocol.world.Location;
import com.github.retrooper.packetevents.util.Vector3d;
import com.github.retrooper.packetevents.util.Vector3f;
import com.github.retrooper.packetevents.util.Vector3i;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientHeldItemChange;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPlayerBlockPlacement;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPlayerFlying;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPlayerInput;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPlayerPosition;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPlayerPositionAndRotation;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPlayerRotation;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientTeleportConfirm;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientVehicleMove;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerPlayerAbilities;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerPlayerPositionAndLook;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The session's packet handler for the client's movement. Each client tick is simulated once it
 * ends: at its tick end packet, or at its movement packet for a client that sends no tick ends.
 * Its TeleportBatch carries the tick's position, rotation and status packet; a tick without one
 * keeps the last position, rotation and ground flag; the keys an input packet named in the tick are
 * its movement input (none when the client sent none). The world updates the translator tracked
 * until then join the tick's entries on the timeline that the player's predicted branches replay.
 * A teleport the server sends takes its place on the timeline as an ActionBinding; the movement
 * packet that follows the client's confirmation of it answers it, and the branches replay up to it.
 * The abilities the server sends go on the timeline too, and so does the hotbar slot the client
 * selects; a join game or respawn makes the player's own entity anew. A rotation packet, a block
 * placement and a vehicle move reach the predicted branches as they come, with the tick as its
 * packets so far tell it.
 */
final class MovementHandler {
    private static final Set<PacketTypeCommon> MOVES = Set.of(Client.PLAYER_POSITION,
            Client.PLAYER_POSITION_AND_ROTATION, Client.PLAYER_ROTATION, Client.PLAYER_FLYING);

    private static final Logger LOGGER = Logger.getLogger(MovementHandler.class.getName());
    // The cell a block placed against each face (down, up, north, south, west, east) fills, from the clicked one.
    private static final int[][] FACING = {{0, -1, 0}, {0, 1, 0}, {0, 0, -1}, {0, 0, 1}, {-1, 0, 0}, {1, 0, 0}};

    private final PlayerContext context;
    /** The predicted branches and their timeline; no branch until the player's data is made. */
    final MovementContext prediction;
    final MovementPredictor predictor;
    /** The session's world view, which every branch of the player holds. */
    final SessionWorldView world;
    /** The entities the server showed the player (SessionEntities keeps them), which each tick's branches copy. */
    final Attackers entities = new Attackers();
    // The movement packet of the tick the client is in, or null.
    private WrapperPlayClientPlayerFlying move;
    private TeleportBatch lastTick;
    // A copy of the first branch as the last tick caught it up (or as a teleport answer found it), kept
    // when those branches were dropped: the next first branch takes over its world and its place on
    // the timeline; else null.
    private PredictionPlayer base;
    // The rotation and ground flag last sent: a tick without them keeps them.
    private float yaw;
    private float pitch;
    private boolean onGround;
    // The keys the client said it holds in the tick, or null: it tells them only when they change.
    private DirectionInput input;
    // The teleports the server sent that the client has not confirmed yet, oldest first.
    private final List<Sent> unconfirmed = new ArrayList<>();
    // The teleport the client confirmed, which its next movement packet answers, or null.
    private Sent confirmed;
    // The abilities the server last sent, which a new first branch starts from.
    private Abilities abilities = Abilities.DEFAULT;
    // The hotbar slot the client last selected, which a new first branch holds.
    private int heldSlot;

    /** A teleport the server sent, with the value its entry on the timeline holds. */
    private record Sent(TeleportTarget target, int value) {
    }

    MovementHandler(PlayerContext context) {
        this.context = context;
        this.prediction = context.movement();
        if (prediction.players == null) {
            prediction.players = Pipeline.empty(new BranchCodec());
        }
        this.predictor = new MovementPredictor(context.input(), prediction, context.getStats());
        this.world = new SessionWorldView(context);
    }

    void handlePacket(PacketTypeCommon type, PacketPayload payload) {
        if (type == Server.JOIN_GAME || type == Server.RESPAWN) {
            // The old world's entities go (reset keeps the tab list and teams); the player's own entity,
            // which the join game named, is made anew in the world it enters.
            entities.reset();
            if (context.tracker().entityId != -1) {
                entities.addEntry(context.tracker().entityId, context.identity().uuid());
                // The new entity looks its tab-list entry (its game mode) up anew.
                entities.clearActiveEntry();
            }
            return;
        } else if (type == Server.PLAYER_POSITION_AND_LOOK) {
            teleported(payload);
            return;
        } else if (type == Server.PLAYER_ABILITIES) {
            // Like a teleport, the abilities go on the timeline, where the branches take them.
            WrapperPlayServerPlayerAbilities sent = PacketUtil.readPacket(
                    new WrapperPlayServerPlayerAbilities(false, false, false, false, 0, 0), context.input(), payload);
            abilities = new Abilities(sent.isFlying(), sent.isFlightAllowed(), sent.getFlySpeed());
            prediction.recordAction(abilities, context.clock().tick());
            return;
        } else if (type == Client.TELEPORT_CONFIRM) {
            int id = PacketUtil.readPacket(new WrapperPlayClientTeleportConfirm(0), context.input(), payload)
                    .getTeleportId();
            for (Sent sent : unconfirmed) {
                if (sent.target().id() == id) {
                    unconfirmed.remove(sent);
                    confirmed = sent;
                    break;
                }
            }
            return;
        } else if (type == Client.HELD_ITEM_CHANGE) {
            // Like the abilities, the selected slot goes on the timeline, where each branch selects it.
            heldSlot = PacketUtil.readPacket(new WrapperPlayClientHeldItemChange(0), context.input(), payload)
                    .getSlot();
            prediction.recordAction(new HeldSlot(heldSlot), context.clock().tick());
            return;
        } else if (type == Client.PLAYER_BLOCK_PLACEMENT) {
            // The branches that may fill the cell the clicked face leads to are kept; if none may, it is flagged.
            WrapperPlayClientPlayerBlockPlacement placed = PacketUtil.readPacket(new WrapperPlayClientPlayerBlockPlacement(
                    InteractionHand.MAIN_HAND, new Vector3i(0, 0, 0), BlockFace.DOWN, new Vector3f(0, 0, 0), null, false,
                    false, 0), context.input(), payload, context.registry());
            Vector3i at = placed.getBlockPosition();
            if (placed.getFaceId() < 0 || placed.getFaceId() >= FACING.length) {
                return;
            }
            int[] facing = FACING[placed.getFaceId()];
            predictor.updateBoundsState(new BlockPlacement(at.x + facing[0], at.y + facing[1], at.z + facing[2],
                    placed.getFaceId(), placed.getHand(), placed.getSequence()), batch(), 0);
            return;
        } else if (type == Client.VEHICLE_MOVE) {
            // The vehicle's pose goes to the branches; those that expected the vehicle where the client
            // says it is are kept (when none did, all stay and the move is flagged).
            WrapperPlayClientVehicleMove vehicle = PacketUtil.readPacket(
                    new WrapperPlayClientVehicleMove(new Vector3d(0, 0, 0), 0, 0, false), context.input(), payload);
            Vector3d at = vehicle.getPosition();
            AimSample sample = new AimSample(at.x, at.y, at.z, vehicle.getYaw(), vehicle.getPitch(),
                    vehicle.isOnGround());
            predictor.updateWithPose(sample, batch(), 0);
            predictor.applyFilter(sample, false);
            return;
        }
        if (MOVES.contains(type)) {
            move = PacketUtil.readPacket(wrapperOf(type), context.input(), payload, context.registry());
            Location at = move.getLocation();
            if (move.hasPositionChanged()) {
                context.position().moveTo(new Vec3(at.getX(), at.getY(), at.getZ()));
            }
            if (move.hasRotationChanged()) {
                yaw = at.getYaw();
                pitch = at.getPitch();
            }
            onGround = move.isOnGround();
            if (confirmed != null) {
                answer(confirmed);
                return;
            }
            if (type == Client.PLAYER_ROTATION) {
                predictor.updateRotation(yaw, pitch, batch(), 0);
            }
            if (context.input().tickEnd()) {
                return;
            }
        } else if (type == Client.PLAYER_INPUT) {
            WrapperPlayClientPlayerInput keys = PacketUtil.readPacket(
                    new WrapperPlayClientPlayerInput(false, false, false, false, false, false, false), context.input(),
                    payload, context.registry());
            input = new DirectionInput(keys.isForward(), keys.isBackward(), keys.isRight(), keys.isLeft(),
                    keys.isShift(), keys.isJump(), keys.isSprint());
            return;
        } else if (type != Client.CLIENT_TICK_END || !context.input().tickEnd()) {
            return;
        }
        simulate(payload.timestamp());
    }

    /**
     * Simulates the tick that ended, after the world updates tracked in it joined its entries, then
     * drops the ticks that no branch replays any more.
     */
    private void simulate(long now) {
        BlockEntry tick = prediction.timeline.open();
        for (TrackedHandlers.Entry entry : context.tracker().handlers.take()) {
            tick.add(entry.item(), entry.tick());
        }
        TeleportBatch batch = batch();
        move = null;
        lastTick = batch;
        // The keys sent in the tick are its movement input.
        prediction.inputs = input;
        input = null;
        if (prediction.players.isEmpty()) {
            prediction.players = Pipeline.from(new BranchCodec(), List.of(firstBranch(batch)));
        }
        // Each branch simulates the tick on its own copy of the entities the server showed until now,
        // with the sneak key its own world state took over.
        prediction.players = prediction.players.peek(item -> {
            PredictionPlayer player = (PredictionPlayer) item;
            SneakRules sneak = player.worldState.sneakRules;
            player.worldState = entities.copy(new IdentityCache(context.getStats()));
            player.worldState.sneakRules = sneak;
        });
        prediction.caughtUp = null;
        base = null;
        // Each client tick is simulated on its own, so no tick is skipped before it. A tick that
        // cannot be simulated is logged and still ends; the branches it left half moved are
        // dropped, and the next tick starts a new first branch where the player is, in the world the
        // first branch had once the tick caught it up.
        try {
            predictor.updateTick(batch, 0, new Tick(now, now), false);
        } catch (RuntimeException error) {
            LOGGER.log(Level.SEVERE, "the client tick of " + context.identity().name() + " could not be simulated",
                    error);
            prediction.players = Pipeline.empty(new BranchCodec());
            prediction.finishTick();
            base = prediction.caughtUp;
        }
        // The newest tick stays, so that the next one follows it; so does the tick the base stands in.
        int oldest = Math.min(prediction.players.minOf(player -> ((PredictionPlayer) player).tick)
                .orElse(base == null ? Integer.MAX_VALUE : base.tick), predictor.countRemaining());
        prediction.timeline.dropBefore(Math.min(oldest, prediction.timeline.currentTick()));
    }

    /**
     * The tick the client is in as its packets so far tell it: where it is, its rotation and ground
     * flag (those it last sent), what its movement packet carried (nothing before one) and the
     * teleports it has not confirmed.
     */
    private TeleportBatch batch() {
        Vec3 position = context.position().current();
        boolean moved = move != null;
        return new TeleportBatch(position.x(), position.y(), position.z(), yaw, pitch, onGround,
                moved && move.hasPositionChanged(), moved && move.hasRotationChanged(),
                moved && move.isHorizontalCollision(), moved, null,
                unconfirmed.stream().map(Sent::target).toList());
    }

    /**
     * A teleport the server sends the player: it goes on the timeline, in the tick the client is
     * in, as an ActionBinding with the session's server tick, and waits for the client to confirm it.
     */
    private void teleported(PacketPayload payload) {
        WrapperPlayServerPlayerPositionAndLook packet = PacketUtil.readPacket(new WrapperPlayServerPlayerPositionAndLook(
                0, new Vector3d(0, 0, 0), new Vector3d(0, 0, 0), 0, 0, RelativeFlag.NONE), context.input(), payload);
        Vector3d at = packet.getPosition();
        Vector3d delta = packet.getDeltaMovement();
        TeleportTarget target = new TeleportTarget(packet.getTeleportId(), at.x, at.y, at.z, packet.getYaw(),
                packet.getPitch(), delta.x, delta.y, delta.z, packet.getRelativeFlags());
        int value = context.clock().tick();
        prediction.recordAction(new ActionBinding(target), value);
        unconfirmed.add(new Sent(target, value));
    }

    /**
     * The movement packet that answers a confirmed teleport: the branches replay the timeline up to
     * the teleport's entry and are matched with where the client says the teleport put it. It is not
     * the tick's move. A teleport that cannot be matched is logged; its branches are dropped, and
     * the first branch as the answer came is kept as the base.
     */
    private void answer(Sent sent) {
        confirmed = null;
        Vec3 position = context.position().current();
        TeleportBatch batch = new TeleportBatch(position.x(), position.y(), position.z(), yaw, pitch, onGround,
                move.hasPositionChanged(), move.hasRotationChanged(), move.isHorizontalCollision(), true,
                sent.target(), unconfirmed.stream().map(Sent::target).toList());
        move = null;
        PredictionPlayer before = prediction.players.isEmpty() ? base
                : ((PredictionPlayer) prediction.players.first()).copy();
        try {
            predictor.updateFromInput(batch, sent.value());
        } catch (RuntimeException error) {
            LOGGER.log(Level.SEVERE, "the teleport answer of " + context.identity().name() + " could not be matched",
                    error);
            prediction.players = Pipeline.empty(new BranchCodec());
            base = before;
        }
    }

    /**
     * The player's first branch, made when the first client tick is simulated: the player where the
     * tick leaves it, its data (entity id, name, game mode) and inventory as the session holds them,
     * its attributes as the server last sent them (UPDATE_ATTRIBUTES; the game's defaults for those
     * never sent), and the session's world view. It replays the timeline from its first tick, so the world
     * updates tracked since the session opened reach it; after a tick whose branches were dropped,
     * it takes over the world of the base and replays the timeline from where the base stood. Its
     * abilities are those the server last sent (PLAYER_ABILITIES; a player's defaults before any), its
     * hotbar slot the one the client last selected (HELD_ITEM_CHANGE; 0 before any).
     */
    private PredictionPlayer firstBranch(TeleportBatch at) {
        NodeState physics = new NodeState();
        physics.setPosition(at.x(), at.y(), at.z());
        physics.setBase(at.x(), at.y(), at.z());
        physics.yaw = at.yaw();
        physics.pitch = at.pitch();
        physics.onGround = at.isOnGround();
        physics.setAbilities(abilities);
        physics.attributes = new AttributeMap(context.input().playerState());
        context.menus().attributes().fill(physics.attributes);
        PlayerData data = new PlayerData();
        Identity identity = context.identity();
        data.id = identity.id();
        data.uuid = identity.uuid();
        data.name = identity.name();
        data.gameMode = context.gameMode;
        Actor[] items = new Actor[PlayerContext.INVENTORY_SIZE];
        for (int slot = 0; slot < items.length; slot++) {
            items[slot] = context.getInventoryStack(slot);
        }
        PredictionPlayer branch = new PredictionPlayer(physics, data, entities, world, context.getStats(),
                new LaPermission(items, heldSlot));
        branch.inputTracker = new SampleTracker();
        branch.modifiers = base == null ? new WorldChunk() : base.modifiers;
        branch.inputState = DirectionInput.EMPTY;
        branch.lastInputState = DirectionInput.EMPTY;
        // The position the client last reported, which the next move is measured from.
        branch.velocity = new Vec3(at.x(), at.y(), at.z());
        branch.tick = base == null ? prediction.timeline.get(0).tick() : base.tick;
        branch.cursor = base == null ? 0 : base.cursor;
        // Made where the client says it is, with nothing pending: the branch is in step with the
        // client (ready), may be simulated and forked (branching), and has moved nothing yet.
        branch.ready = true;
        branch.branching = true;
        physics.pendingMove = Either.ZERO;
        return branch;
    }

    /** The batch of the last tick simulated, or null before the first. */
    TeleportBatch lastTick() {
        return lastTick;
    }

    private static WrapperPlayClientPlayerFlying wrapperOf(PacketTypeCommon type) {
        if (type == Client.PLAYER_POSITION) {
            return new WrapperPlayClientPlayerPosition(new Vector3d(0, 0, 0), false);
        }
        if (type == Client.PLAYER_POSITION_AND_ROTATION) {
            return new WrapperPlayClientPlayerPositionAndRotation(new Location(0, 0, 0, 0, 0), false);
        }
        if (type == Client.PLAYER_ROTATION) {
            return new WrapperPlayClientPlayerRotation(0, 0, false);
        }
        return new WrapperPlayClientPlayerFlying(false);
    }
}

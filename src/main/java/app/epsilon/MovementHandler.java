package app.epsilon;

import com.github.retrooper.packetevents.protocol.packettype.PacketType.Play.Client;
import com.github.retrooper.packetevents.protocol.packettype.PacketTypeCommon;
import com.github.retrooper.packetevents.protocol.world.Location;
import com.github.retrooper.packetevents.util.Vector3d;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPlayerFlying;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPlayerInput;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPlayerPosition;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPlayerPositionAndRotation;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPlayerRotation;

import java.util.List;
import java.util.Set;

/**
 * The session's packet handler for the client's movement. Each client tick is simulated once it
 * ends: at its tick end packet, or at its movement packet for a client that sends no tick ends.
 * Its TeleportBatch carries the tick's position, rotation and status packet; a tick without one
 * keeps the last position, rotation and ground flag; the keys the input packet last named are its
 * movement input. The world updates the translator tracked until then join the tick's entries on
 * the timeline that the player's predicted branches replay.
 */
final class MovementHandler {
    private static final Set<PacketTypeCommon> MOVES = Set.of(Client.PLAYER_POSITION,
            Client.PLAYER_POSITION_AND_ROTATION, Client.PLAYER_ROTATION, Client.PLAYER_FLYING);

    private final PlayerContext context;
    /** The predicted branches and their timeline; no branch until the player's data is made. */
    final MovementContext prediction;
    final MovementPredictor predictor;
    // The movement packet of the tick the client is in, or null.
    private WrapperPlayClientPlayerFlying move;
    private TeleportBatch lastTick;
    // The rotation and ground flag last sent: a tick without them keeps them.
    private float yaw;
    private float pitch;
    private boolean onGround;
    // The keys the client last said it holds; it tells them when they change.
    private DirectionInput input = DirectionInput.EMPTY;

    MovementHandler(PlayerContext context) {
        this.context = context;
        this.prediction = context.movement();
        if (prediction.players == null) {
            prediction.players = Pipeline.empty(new BranchCodec());
        }
        this.predictor = new MovementPredictor(context.input(), prediction, context.getStats());
    }

    void handlePacket(PacketTypeCommon type, Payload2 payload) {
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
        Vec3 position = context.position().current();
        boolean moved = move != null;
        TeleportBatch batch = new TeleportBatch(position.x(), position.y(), position.z(), yaw, pitch, onGround,
                moved && move.hasPositionChanged(), moved && move.hasRotationChanged(),
                moved && move.isHorizontalCollision(), moved, null,
                List.of());
        move = null;
        lastTick = batch;
        // The keys held in the tick are its movement input.
        prediction.inputs = input;
        // Each client tick is simulated on its own, so no tick is skipped before it.
        predictor.updateTick(batch, 0, new Tick(now, now), false);
        // The newest tick stays, so that the next one follows it.
        int oldest = Math.min(prediction.players.minOf(player -> ((PredictionPlayer) player).tick)
                .orElse(Integer.MAX_VALUE), predictor.countRemaining());
        prediction.timeline.dropBefore(Math.min(oldest, prediction.timeline.currentTick()));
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

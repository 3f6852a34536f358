package app.epsilon;

import com.github.retrooper.packetevents.protocol.item.enchantment.type.EnchantmentType;
import com.github.retrooper.packetevents.protocol.item.type.ItemType;
import com.github.retrooper.packetevents.protocol.mapper.MappedEntity;
import com.github.retrooper.packetevents.protocol.mapper.MappedEntitySet;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.packettype.PacketTypeCommon;
import com.github.retrooper.packetevents.protocol.player.ClientVersion;
import com.github.retrooper.packetevents.protocol.player.GameMode;
import com.github.retrooper.packetevents.util.mappings.IRegistry;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerChangeGameState;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerJoinGame;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerPing;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerRespawn;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerSetExperience;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerTags;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * One player's session as the inventory and anvil logic sees it: who the player is, the game
 * mode, the experience levels, the inventory, the items the player dropped, and the tags the
 * server sent. Work done for the player is charged to its step counters.
 * <p>
 * It is also the session of the packet handlers: each payload applied to it is read on the
 * player's connection and handed to them; the events they make wait in the sink of its stats,
 * and the client actions they post wait in order, until the host takes them.
 */
public final class PlayerContext implements PermissionChecker {
    private static final Logger LOGGER = Logger.getLogger(PlayerContext.class.getName());

    /** Main inventory 0-35, armour 36-39, off hand 40. */
    static final int INVENTORY_SIZE = 41;

    private final Identity identity;
    private final StepCounter stats = new StepCounter();
    private final Actor[] inventory = new Actor[INVENTORY_SIZE];
    private final List<Actor> dropped = new ArrayList<>();
    /** Tag entries by registry, then by tag name. */
    private final Map<String, Map<String, Set<String>>> tags = new HashMap<>();
    GameMode gameMode = GameMode.SURVIVAL;
    public int levels;
    private String renameText;
    private TextSelection pastedText = TextSelection.NONE;

    private static final AtomicLong SESSION_IDS = new AtomicLong();
    private final Session session = new Session(SESSION_IDS.incrementAndGet());
    /** The player's connection, made when the packet handlers first read. */
    private ByteInput input;
    private final PacketRegistryHolder registry = new PacketRegistryHolder();
    /** The registry data of the configuration phase, until the join game or respawn that reads it. */
    private final List<PacketPayload> registryData = new ArrayList<>();
    private final SessionStats sessionStats = new SessionStats(stats);
    private final List<Object> posted = new ArrayList<>();
    /** The actions the branches replay that the client sent in the round, until its tick end judges them. */
    private final List<ReplayedAction> round = new ArrayList<>();
    private int viewDistance;
    /** Reads the items of packets, made on first use. */
    PacketMapper mapper;
    private Vec3 vehiclePosition;
    private float vehicleYaw;
    private float vehiclePitch;
    private final WorldTracker tracker = new WorldTracker(this);
    private final SessionClock clock = new SessionClock();
    /** Made on first use: a session opens even where the tick settings cannot be read. */
    private ClockSync ticks;
    /** The pings the server sent the player, with their times, until the client answers them. */
    private final ResponseTracker pings = new ResponseTracker();
    /** What ResponseTracker.remove returns for an id it does not hold: what an empty one returns. */
    private static final long UNSENT = new ResponseTracker().remove(0, 0);
    /** The clock's last verdict on the client's pace, until the host takes it. */
    private String verdict;
    private final HealthState health = new HealthState();
    private final PlayerPosition position = new PlayerPosition();
    private SectionReader world;
    /**
     * The prediction state, whose timeline takes the client's actions tick by tick. It has no
     * branches until the movement core starts them.
     */
    private final MovementContext movement = new MovementContext(null, new VehicleUtils());
    /** Takes the client's moves to the prediction state. */
    private MovementHandler movementHandler;
    /** The window the player has open, and the player's attributes. */
    private final MenuTracker menus = new MenuTracker();
    /** What the client tells of itself: settings, brand, debug subscriptions, chat. */
    private final ClientInfo client = new ClientInfo();
    /** Sorts each client packet and merges its verdict into the round, which a client tick closes. */
    private final PacketStateTracker states = new PacketStateTracker();
    /** The verdict of the player's last client packet. */
    private Expression expression = Expression.NONE;
    /** Why the last marked round was flagged, until the host takes it. */
    private String alert;
    /** Where the last marked round sets the player back, until the host takes it. */
    private LocationRecord setback;
    /** Where the last marked round sets the player's vehicle back, until the host takes it. */
    private AimCandidate vehicleSetback;
    /** The targets of the attacks in the last resolved round, until the host takes them. */
    private List<Integer> attacked = List.of();

    public PlayerContext(Identity identity) {
        this.identity = identity;
        Arrays.fill(inventory, Actor.EMPTY);
    }

    /** The session's id, which addresses the events of its sink. */
    record Session(long id) {
    }

    /** The counts of the packet handlers, charged to the step counters, and the sink of their events. */
    static final class SessionStats {
        final EventBatches sink = new EventBatches();
        private final StepCounter counter;

        SessionStats(StepCounter counter) {
            this.counter = counter;
        }

        void add(int entries) {
            counter.addU(entries);
        }
    }

    /**
     * Reads the payload on the player's connection and hands it to the packet handlers. A payload
     * that is no packet of a known type (session open and close) reaches none.
     */
    void apply(PacketPayload payload) {
        PacketTypeCommon type = PacketUtil.getPacketType(input(), payload);
        if (type == null) {
            return;
        }
        clock.nextFrame();
        if (type == PacketType.Configuration.Server.REGISTRY_DATA) {
            registryData.add(payload);
        } else if (type == PacketType.Play.Server.JOIN_GAME || type == PacketType.Play.Server.RESPAWN) {
            // The registries that the configuration phase sent (the current ones where it sent none),
            // and this packet read through them.
            RegistrySet registries = registry.update(input(),
                    new Decision(new NodeList(List.of()), List.copyOf(registryData), List.of(payload)));
            registryData.clear();
            // The set holds this packet as read; it gives the player's game mode (and entity id).
            for (Object read : registries.entries) {
                if (read instanceof WrapperPlayServerJoinGame join) {
                    gameMode = join.getGameMode();
                    tracker.entityId = join.getEntityId();
                } else if (read instanceof WrapperPlayServerRespawn respawn) {
                    gameMode = respawn.getGameMode();
                }
            }
        }
        PacketTranslator.translate(this, type, payload);
        EntityPacketHandler.handlePacket(this, type, payload);
        time(type, payload);
        follow(type, payload);
        menus.handle(this, type, payload);
        client.handle(this, type, payload);
        movementHandler().handlePacket(type, payload);
        judge(type);
    }

    /**
     * Judges a client packet: its verdict joins the round, and the end of the client tick closes
     * the round. A tick that the movement simulation flagged marks the round and defers the safe
     * position as its verdict (a riding player's: its vehicle's); a message of the player's data on
     * the round marks it too (judgeRound). A marked round leaves an alert and the setback for the host.
     */
    private void judge(PacketTypeCommon type) {
        if (!(type instanceof PacketType.Play.Client)) {
            return;
        }
        boolean tickEnd = type == PacketType.Play.Client.CLIENT_TICK_END;
        states.reset();
        states.begin(type, false, true, tickEnd);
        // An attack records its target into the round (EntityPacketHandler posted it just now).
        if (type == PacketType.Play.Client.ATTACK && posted.getLast() instanceof Jump attack) {
            states.setValue(attack.target());
        }
        MovementPredictor predictor = movementHandler().predictor;
        // The simulation flagged the tick when it gives a reason for it.
        boolean flagged = tickEnd && predictor.getFlagReason() != null;
        if (flagged) {
            states.mark();
            if (predictor.getSafeState() != null) {
                states.defer(predictor.getSafeState());
            }
        }
        // The player's data judges the round's actions and the tick; a message marks the round too.
        String message = tickEnd ? judgeRound() : null;
        if (message != null) {
            states.mark();
        }
        expression = states.currentVerdict();
        // A flagged riding tick's verdict is where the vehicle goes back.
        if (flagged && predictor.getResultPosition() != null) {
            expression = new Holder(predictor.getResultPosition());
        }
        ResultKind kind = states.submit(expression, false, false, false);
        if (kind == ResultKind.CONCLUSIVE_MARKED || kind == ResultKind.INCONCLUSIVE_MARKED) {
            alert = flagged ? predictor.getFlagReason() : message;
            // The round's verdict is the safe position deferred above, or the vehicle's: the player
            // (or its vehicle) goes back there.
            if (states.lastVerdict() instanceof ShapeWrapper safe) {
                setback = safe.delegate();
            } else if (states.lastVerdict() instanceof Holder riding) {
                vehicleSetback = riding.inner();
            }
        }
        // A resolved round carries the targets it recorded.
        if (!states.carriedValues().isEmpty()) {
            attacked = states.carriedValues();
        }
    }

    /**
     * The verdicts of the player's data on the round that the client tick closes: each action of
     * the round that the branches replay, with its index in the round and unflagged as the tick
     * records it (PlayerData.composeMessage, the held item its orientation), then the tick
     * (buildPunishment). The data is the first branch the tick left (after its look target and its
     * move), or, where the tick could not be simulated, the first branch as the tick caught it up
     * with the round (MovementContext.caughtUp); without one nothing is judged. Nothing in the code tells of an
     * impossible action, a bypass or an impulse that repositions the player: those answer false.
     * Returns the first message, or null; verdicts that cannot be given are logged.
     */
    private String judgeRound() {
        List<ReplayedAction> actions = List.copyOf(round);
        round.clear();
        PredictionPlayer branch = movement.players.isEmpty() ? movement.caughtUp
                : (PredictionPlayer) movement.players.first();
        if (branch == null) {
            return null;
        }
        try {
            String message = null;
            for (int index = 0; index < actions.size(); index++) {
                ActionMarker marker = new ActionMarker(actions.get(index), false, false, index);
                String verdict = branch.entityData.composeMessage(marker, branch.container.slot(), false, () -> false);
                message = message == null ? verdict : message;
            }
            String tick = branch.entityData.buildPunishment(branch.physics.onGround, branch.pendingTeleport != null,
                    () -> false, branch.stepCounter);
            return message == null ? tick : message;
        } catch (RuntimeException error) {
            LOGGER.log(Level.SEVERE, "the round of " + identity.name() + " could not be judged", error);
            return null;
        }
    }

    /** The position the last marked round sets the player back to since the last call, or null. */
    LocationRecord takeSetback() {
        LocationRecord taken = setback;
        setback = null;
        return taken;
    }

    /** The position the last marked round sets the player's vehicle back to since the last call, or null. */
    AimCandidate takeVehicleSetback() {
        AimCandidate taken = vehicleSetback;
        vehicleSetback = null;
        return taken;
    }

    /** The targets of the attacks in the last resolved round since the last call, or none. */
    List<Integer> takeAttacked() {
        List<Integer> taken = attacked;
        attacked = List.of();
        return taken;
    }

    /** The session's current verdict: that of the player's last client packet. */
    Expression expression() {
        return expression;
    }

    /** The reason of the last flagged round since the last call, or null. */
    String takeAlert() {
        String taken = alert;
        alert = null;
        return taken;
    }

    /** The player's entity id. */
    int entityId() {
        return identity.id();
    }

    /** Who the player is: entity id, protocol, uuid and name. */
    Identity identity() {
        return identity;
    }

    MenuTracker menus() {
        return menus;
    }

    ClientInfo client() {
        return client;
    }

    Session session() {
        return session;
    }

    ByteInput input() {
        if (input == null) {
            input = ByteInput.of(identity);
        }
        return input;
    }

    /** The player's connection, as the translator reads it. */
    ByteInput connection() {
        return input();
    }

    WorldTracker tracker() {
        return tracker;
    }

    SessionClock clock() {
        return clock;
    }

    /** The server's tick rate as the client follows it. */
    ClockSync ticks() {
        if (ticks == null) {
            ticks = new ClockSync(Settings.DEFAULT);
            ticks.reset(clock.now());
        }
        return ticks;
    }

    /**
     * The timing of the connection: a ping the server sends is noted with its time; the client's
     * pong to it tells the tick-rate clock when that ping was sent and answered; the end of each
     * client tick is a tick of that clock; a new world (join, respawn) takes the clock back to the
     * normal rate. The clock runs once the server has told the tick rate.
     */
    private void time(PacketTypeCommon type, PacketPayload payload) {
        long now = clock.now();
        if (type == PacketType.Play.Server.PING) {
            pings.push(PacketUtil.readPacket(new WrapperPlayServerPing(0), input(), payload).getId(), now);
        } else if (type == PacketType.Play.Client.PONG) {
            long sent = pings.remove(TransactionTracker.readPongId(input(), payload), now);
            if (sent != UNSENT && ticks != null && ticks.advance(now, sent, sent) != 0) {
                verdict = ticks.describe();
            }
        } else if (type == PacketType.Play.Client.CLIENT_TICK_END && ticks != null) {
            if (ticks.tick(now) != 0) {
                verdict = ticks.describe();
            }
        } else if ((type == PacketType.Play.Server.JOIN_GAME || type == PacketType.Play.Server.RESPAWN)
                && ticks != null) {
            ticks.resetSpeed(now);
        }
    }

    /** The clock's verdict on the client's pace since the last call, or null. */
    String takeVerdict() {
        String taken = verdict;
        verdict = null;
        return taken;
    }

    /**
     * What the server tells of the player that the other parts do not read: the experience level,
     * the game mode that a change of game state sets, and the tags of each registry, their entries
     * named as the session's registries name them (an id that they do not name is left out).
     */
    private void follow(PacketTypeCommon type, PacketPayload payload) {
        if (type == PacketType.Play.Server.SET_EXPERIENCE) {
            levels = PacketUtil.readPacket(new WrapperPlayServerSetExperience(0, 0, 0), input(), payload).getLevel();
        } else if (type == PacketType.Play.Server.CHANGE_GAME_STATE) {
            WrapperPlayServerChangeGameState change = PacketUtil.readPacket(
                    new WrapperPlayServerChangeGameState(null, 0), input(), payload);
            if (change.getReason() == WrapperPlayServerChangeGameState.Reason.CHANGE_GAME_MODE) {
                gameMode = Objects.requireNonNullElse(GameMode.getById((int) change.getValue()), gameMode);
            }
        } else if (type == PacketType.Play.Server.UPDATE_TAGS) {
            ClientVersion version = input().version().toClientVersion();
            PacketUtil.readPacket(new WrapperPlayServerTags(Map.of()), input(), payload).getTags().forEach((key, sent) -> {
                IRegistry<?> entries = registry.getRegistry(key, version);
                Map<String, List<String>> named = new HashMap<>();
                for (WrapperPlayServerTags.Tag tag : sent) {
                    List<String> names = new ArrayList<>();
                    for (int id : tag.getValues()) {
                        if (entries != null && entries.getById(version, id) instanceof MappedEntity entry) {
                            names.add(entry.getName().toString());
                        }
                    }
                    named.put(tag.getKey().toString(), names);
                }
                updateTags(key.toString(), named);
            });
        }
    }

    HealthState health() {
        return health;
    }

    PlayerPosition position() {
        return position;
    }

    /** Reads the block sections of the chunks the server sends, in the backend's version. */
    SectionReader world() {
        if (world == null) {
            world = new PalettedSections(input().version());
        }
        return world;
    }

    PacketRegistryHolder registry() {
        return registry;
    }

    SessionStats stats() {
        return sessionStats;
    }

    PacketMapper mapper() {
        if (mapper == null) {
            mapper = new PacketMapper(input(), registry, new ItemNodeLoader(input(), registry));
        }
        return mapper;
    }

    /** Queues a client action for the checks. */
    void post(ReplayedAction action) {
        posted.add(Objects.requireNonNull(action));
        movement.recordAction(action, clock.tick());
        if (input().tickEnd()) {
            round.add(action);
        }
    }

    /** Queues a client action on blocks and items for the checks, in order with the posted ones. */
    void handle(Record action) {
        posted.add(Objects.requireNonNull(action));
        movement.recordAction(action, clock.tick());
        if (action instanceof ReplayedAction replayed && input().tickEnd()) {
            round.add(replayed);
        }
    }

    /** The prediction state: the client's ticks and the branches that replay them. */
    MovementContext movement() {
        return movement;
    }

    /** The handler of the client's moves, which simulates them on the prediction state; made on first use. */
    MovementHandler movementHandler() {
        if (movementHandler == null) {
            movementHandler = new MovementHandler(this);
        }
        return movementHandler;
    }

    /** The client actions posted or handled since the last call, in order. */
    List<Object> takeActions() {
        List<Object> taken = List.copyOf(posted);
        posted.clear();
        return taken;
    }

    /** The text the client offers to paste. */
    TextSelection textSource() {
        return pastedText;
    }

    /** Whether the client selected a part of that text. */
    boolean hasSelection() {
        return pastedText.selectedText() != null;
    }

    /** The view distance the server last told the client. */
    void setViewDistance(int chunks) {
        viewDistance = chunks;
    }

    /** The view distance the server last told the client (a respawn keeps it). */
    int viewDistance() {
        return viewDistance;
    }

    /** Notes where the server put the vehicle; true when that changed the position or the rotation. */
    boolean moveVehicle(Vec3 position, float yaw, float pitch) {
        boolean changed = !position.equals(vehiclePosition) || yaw != vehicleYaw || pitch != vehiclePitch;
        vehiclePosition = position;
        vehicleYaw = yaw;
        vehiclePitch = pitch;
        return changed;
    }

    StepCounter getStats() {
        return stats;
    }

    void trackWork(int amount) {
        stats.addU(amount);
    }

    boolean isCreative() {
        return gameMode == GameMode.CREATIVE;
    }

    /**
     * A dead player (no health left, as the server last said) drops nothing more.
     */
    boolean canContinue() {
        return health.value() > 0;
    }

    Actor getInventoryStack(int slot) {
        return inventory[slot];
    }

    /** The checks on the stacks in the slots. */
    SlotChecks checks() {
        return new SlotChecks(this);
    }

    void setInventoryStack(int slot, Actor stack) {
        inventory[slot] = stack;
    }

    /**
     * Puts as much of the stack as fits into the main inventory, onto like stacks first and then
     * into empty slots; what does not fit stays in the stack.
     */
    void addToInventory(Actor stack) {
        for (int pass = 0; pass < 2 && !stack.isEmpty(); pass++) {
            for (int slot = 0; slot < 36 && !stack.isEmpty(); slot++) {
                Actor there = inventory[slot];
                if (pass == 0 && !there.isEmpty() && there.canMerge(stack)) {
                    int moved = Math.min(stack.getCount(), there.getMaxStackSize() - there.getCount());
                    if (moved > 0) {
                        there.grow(moved);
                        stack.shrink(moved);
                    }
                } else if (pass == 1 && there.isEmpty()) {
                    inventory[slot] = stack.split(stack.getMaxStackSize());
                }
            }
        }
    }

    /**
     * The player drops the stack; an empty stack drops nothing.
     */
    void setCursor(Actor stack) {
        if (!stack.isEmpty()) {
            dropped.add(stack);
        }
    }

    /**
     * Replaces the tags of one registry, as a tag update from the server does.
     */
    void updateTags(String registry, Map<String, ? extends Collection<String>> registryTags) {
        Map<String, Set<String>> copy = new HashMap<>();
        registryTags.forEach((tag, entries) -> copy.put(tag, Set.copyOf(entries)));
        tags.put(registry, copy);
    }

    /**
     * The entries of a tag in any registry; empty when the server sent no such tag.
     */
    Collection<String> lookupTag(String tag) {
        Set<String> entries = new HashSet<>();
        for (Map<String, Set<String>> registryTags : tags.values()) {
            entries.addAll(registryTags.getOrDefault(tag, Set.of()));
        }
        return entries;
    }

    boolean isAllowed(String registry, String tag, String entry) {
        return tags.getOrDefault(registry, Map.of()).getOrDefault(tag, Set.of()).contains(entry);
    }

    @Override
    public boolean check(String registry, String tag, String entry) {
        return isAllowed(registry, tag, entry);
    }

    /**
     * Whether the item is in the set: a listed entry, or an entry of the named tag of the given
     * registry.
     */
    boolean matchesItems(String registry, MappedEntitySet<ItemType> items, ItemType type) {
        if (items.getTagKey() != null) {
            return isAllowed(registry, items.getTagKey().toString(), type.getName().toString());
        }
        return items.getEntities() != null && items.getEntities().contains(type);
    }

    /**
     * Whether the second enchantment is in the first one's exclusive set.
     */
    boolean isExclusive(EnchantmentType first, EnchantmentType second, Actor item) {
        return first.getDefinition() != null && first.getDefinition().getExclusiveSet().contains(second.getName());
    }

    /**
     * The plan the anvil goes with when several are possible: the cheapest, the first of equally
     * cheap ones.
     */
    Object selectPlan(EnchantSnapshot request, List<AnvilPlan> allowed) {
        AnvilPlan best = null;
        for (AnvilPlan plan : allowed) {
            if (best == null || plan.revision() < best.revision()) {
                best = plan;
            }
        }
        return best;
    }

    /**
     * The name the anvil's text field shows for a custom name: the name itself.
     */
    String resolveName(String customName) {
        return customName;
    }

    /**
     * The name the client shows for an item without a custom name is its own translation, which
     * the server does not know: null.
     */
    String defaultName(Actor item) {
        return null;
    }

    boolean hasName(Actor item, String name) {
        return item.customName().map(name::equals).orElse(false);
    }

    /**
     * Notes the rename text the client was told.
     */
    void sendRename(String name) {
        renameText = Objects.requireNonNull(name);
    }
}

package app.epsilon;

import java.util.ArrayList;
import java.util.List;

/**
 * The prediction state of one player that a MovementPredictor works on: the predicted branches,
 * the timeline of client ticks they replay, the commands that wait to be applied to them, and
 * the movement inputs and effects of the tick being simulated (handed on to each MoveResolver).
 */
final class MovementContext {

    Pipeline players;
    final BlockPath timeline = new BlockPath();
    /** A copy of the first branch as processTick last caught it up, or null. */
    PredictionPlayer caughtUp;

    // Handed to each MoveResolver of a tick: the movement input the client sent in the tick (null
    // when it sent none), the effects and modifiers in force, the tick's mode, and the collidables
    // and block changes it must see.
    DirectionInput inputs;
    List effects = new ArrayList();
    List modifiers = new ArrayList();
    int mode;
    List collidables = new ArrayList();
    List blockChanges = new ArrayList();

    private final List<Object> commands = new ArrayList<>();
    private final VehicleUtils vehicleHandler;
    private String queuedState;
    private String queuedAction;
    private boolean resetting;
    private boolean pendingState;

    MovementContext(Pipeline players, VehicleUtils vehicleHandler) {
        this.players = players;
        this.vehicleHandler = vehicleHandler;
    }

    /**
     * Applies the commands in order to every player; a command that forks a player gives every
     * branch it forks into.
     */
    static List applyCommands(List players, List commands, PlayerState worldView) {
        List<PredictionPlayer> active = new ArrayList<>(players);
        for (Object command : commands) {
            if (!(command instanceof RecordedAction action)) {
                continue;
            }
            List<PredictionPlayer> next = new ArrayList<>(active.size());
            for (PredictionPlayer player : active) {
                next.addAll(InteractionHandler.handleAction(player, action));
            }
            active = next;
        }
        return active;
    }

    /** Merges the branches that ended in the same state. */
    static List collapse(List branches) {
        return BranchMerger.merge(branches);
    }

    /** The commands that wait to be applied, oldest first. */
    List pendingCommands() {
        return List.copyOf(commands);
    }

    void queueCommand(Object command) {
        commands.add(command);
        pendingState = true;
    }

    /**
     * Records a client action into the tick the client is in, with its value (the session gives its
     * server tick). An action the branches replay (an ReplayedAction) is wrapped as InteractionHandler
     * takes it; a client action comes unflagged. Any other action only takes its place in the tick.
     */
    void recordAction(Object action, int value) {
        timeline.open().add(action instanceof ReplayedAction replayed ? new RecordedAction(replayed, false) : action, value);
    }

    /** Applies the waiting commands to every player and clears them. */
    void sync() {
        if (commands.isEmpty() || players == null) {
            return;
        }
        List pending = List.copyOf(commands);
        commands.clear();
        players = players.flatMap(player -> applyCommands(List.of(player), pending, null));
        pendingState = false;
    }

    /** Ends the simulated tick: its inputs and effects are dropped and the tick is sealed. */
    void finishTick() {
        if (timeline.isPending()) {
            timeline.open().seal();
        }
        inputs = null;
        effects = new ArrayList();
        modifiers = new ArrayList();
        collidables = new ArrayList();
        blockChanges = new ArrayList();
        resetting = false;
    }

    boolean hasPendingState() {
        return pendingState || !commands.isEmpty();
    }

    boolean isResetting() {
        return resetting;
    }

    void setResetting(boolean resetting) {
        this.resetting = resetting;
    }

    String queuedState() {
        return queuedState;
    }

    String queuedAction() {
        return queuedAction;
    }

    void setQueued(String state, String action) {
        this.queuedState = state;
        this.queuedAction = action;
    }

    /** Runs the action with the given players in place of the current ones, then puts these back. */
    void runWith(Pipeline players, Runnable action) {
        Pipeline saved = this.players;
        this.players = players;
        try {
            action.run();
        } finally {
            this.players = saved;
        }
    }

    VehicleUtils vehicleHandler() {
        return vehicleHandler;
    }

    /** Sets the rotation of every branch for the given tick. */
    BranchResult applyRotation(float yaw, float pitch, TeleportBatch batch, int tick) {
        players = players.flatMap(item -> {
            PredictionPlayer player = (PredictionPlayer) item;
            player.physics.setYaw(yaw);
            player.physics.setPitch(pitch);
            return List.of(player);
        });
        return new BranchResult(players, players.size() > 1, false);
    }

    /**
     * Starts the tick of a movement batch: the waiting commands are applied, the tick is opened on
     * the timeline and every branch replays the timeline through it (catchUp). The tick is accepted
     * when no client tick was skipped before it (a gap of 0) and some branch is left.
     */
    StateResult processTick(TeleportBatch batch, int gap, Tick frame) {
        sync();
        timeline.open();
        players = players.flatMap(player -> catchUp((PredictionPlayer) player, batch));
        caughtUp = players.isEmpty() ? null : ((PredictionPlayer) players.first()).copy();
        return new StateResult(gap == 0 && !players.isEmpty(), players);
    }

    /**
     * Replays the timeline for the branch from where it stands through the tick being simulated, so
     * that it moves in the world updates and with the client actions recorded until then. It stops
     * before a teleport (an ActionBinding) that the client has not confirmed yet (one of the batch's
     * targets): the client's answer to that teleport replays it (MovementPredictor.updateFromInput),
     * and the branch waits there until then.
     */
    private List<PredictionPlayer> catchUp(PredictionPlayer player, TeleportBatch batch) {
        List<PredictionPlayer> active = List.of(player);
        for (int i = timeline.indexOf(player.tick); i < timeline.count(); i++) {
            BlockEntry entry = timeline.get(i);
            PredictionPlayer first = active.getFirst();
            int size = entry.getEntries().size();
            int end = size;
            for (int at = entry.lookup(entry.tick() == first.tick ? first.cursor : 0, size); at >= 0;
                    at = entry.lookup(at + 1, size)) {
                if (batch.containsTarget(((ActionBinding) entry.getEntries().get(at)).target(), null)) {
                    end = at;
                    break;
                }
            }
            List<PredictionPlayer> next = new ArrayList<>();
            for (PredictionPlayer branch : active) {
                next.addAll(branch.replay(entry, end));
            }
            active = next;
            if (end < size || active.isEmpty()) {
                break;
            }
        }
        return active;
    }

    /**
     * Applies the view angles of the action to every branch. The result is flagged when no branch
     * is left, and resolved when no command waits for the branches any more.
     */
    ResultPair applyAction(AimSample action, TeleportBatch batch, int tick) {
        players = players.flatMap(item -> {
            PredictionPlayer player = (PredictionPlayer) item;
            player.physics.setYaw(action.yaw());
            player.physics.setPitch(action.pitch());
            return List.of(player);
        });
        return new ResultPair(new BranchResult(players, players.size() > 1, players.isEmpty()), !hasPendingState());
    }

    /** Whether some branch may place the block: its world lets it place there. */
    boolean canPlace(BlockPlacement placement, TeleportBatch batch, int tick) {
        return players.anyMatch(item -> canPlaceAt((PredictionPlayer) item, placement));
    }

    /**
     * Keeps the branches that may place the block. When none may, the result is flagged and keeps
     * no branch.
     */
    BranchResult applyPlacement(BlockPlacement placement, TeleportBatch batch, int tick) {
        players = players.flatMap(item -> canPlaceAt((PredictionPlayer) item, placement) ? List.of(item) : List.of());
        return new BranchResult(players, players.size() > 1, players.isEmpty());
    }

    /**
     * The branches as applyPlacement would leave them, as copies, while the branches themselves stay
     * as they are.
     */
    Pipeline previewPlacement(BlockPlacement placement, TeleportBatch batch, int tick) {
        return players.map().flatMap(item -> canPlaceAt((PredictionPlayer) item, placement)
                ? List.of(((PredictionPlayer) item).copy())
                : List.of());
    }

    private static boolean canPlaceAt(PredictionPlayer player, BlockPlacement placement) {
        return player.triggerHandler.canPlace(player, placement.x(), placement.y(), placement.z(), ChunkContext.DEFAULT);
    }
}

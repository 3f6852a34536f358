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

    // Handed to each MoveResolver of a tick: the movement input, the effects and modifiers in
    // force, the tick's mode, and the collidables and block changes it must see.
    DirectionInput inputs = DirectionInput.EMPTY;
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
            if (!(command instanceof ActionRecord action)) {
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
        inputs = DirectionInput.EMPTY;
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
}

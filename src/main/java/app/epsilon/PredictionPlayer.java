package app.epsilon;

import java.util.ArrayList;
import java.util.List;

/**
 * One branch of the simulated player: its physics state, its data and world view, where it stands
 * in the client's timeline (tick and cursor into that tick's entries) and the buffers that the
 * movement and action solvers read and write. A branch is copied whenever the simulation forks.
 */
public final class PredictionPlayer {

    // The simulated state and the views it is simulated against.
    NodeState physics;
    PlayerData entityData;
    Attackers worldState;
    WorldAccess triggerHandler;
    StepCounter tracker;
    StepCounter stepCounter;
    HitTable metrics;
    SampleTracker inputTracker;
    LaPermission container;

    // Buffers that Checks merges, rebases and splits between branches.
    WorldChunk modifiers;
    VersionedBlockStore pendingEffects = new VersionedBlockStore();
    Trail damageState = Trail.EMPTY;
    List<Checks> previousActions = List.of();
    Budgets actionHandler;
    List actionBuffer = List.of();

    // Input and movement state between ticks.
    DirectionInput inputState;
    DirectionInput lastInputState;
    // The position the client last reported (set with idleTicks = 0 where a report comes in).
    Vec3 velocity = Vec3.ORIGIN;
    BoundSet moveBuffer = BoundSet.EMPTY;
    Toggle lastAttack;
    PathCost pendingPath;
    PathCost entityCache;
    Object spatialIndex;
    ReachRegion cachedBox;
    Object pendingTeleport;
    Object pendingInteraction;
    Object pendingPosition;
    Object teleportTarget;
    int idleTicks;
    boolean isSynced;
    boolean isDead;
    boolean branching;
    boolean ready;
    boolean shouldRequestSync;
    boolean inputEnabled = true;

    // Position in the timeline: the tick of the entry being replayed and the next entry index.
    int tick;
    int cursor;

    PredictionPlayer(NodeState physics, PlayerData entityData, Attackers worldState, WorldAccess triggerHandler,
                     StepCounter tracker, LaPermission container) {
        this.physics = physics;
        this.entityData = entityData;
        this.worldState = worldState;
        this.triggerHandler = triggerHandler;
        this.tracker = tracker;
        this.stepCounter = tracker;
        this.container = container;
    }

    /**
     * A branch that shares nothing mutable with this one: physics, player data, entities (through
     * one IdentityCache with the player data), inventory and world (its WorldChunk, whose blocks,
     * clock and pending-change overlay each branch changes on its own) are copied, the immutable
     * buffers are shared.
     */
    public PredictionPlayer copy() {
        IdentityCache rewrites = new IdentityCache(tracker);
        PredictionPlayer copy = new PredictionPlayer(physics.copy(), entityData.copyWith(rewrites),
                worldState.copy(rewrites), triggerHandler, tracker, container == null ? null : container.copy());
        copy.copyStateFrom(this);
        copy.stepCounter = stepCounter;
        copy.metrics = metrics;
        copy.inputTracker = inputTracker;
        copy.modifiers = modifiers == null ? null : modifiers.copy();
        copy.pendingEffects = pendingEffects;
        copy.damageState = damageState;
        copy.previousActions = previousActions;
        copy.actionHandler = actionHandler;
        copy.actionBuffer = actionBuffer;
        copy.moveBuffer = moveBuffer;
        copy.lastAttack = lastAttack;
        copy.pendingPath = pendingPath;
        copy.entityCache = entityCache;
        copy.spatialIndex = spatialIndex;
        copy.cachedBox = cachedBox;
        copy.pendingTeleport = pendingTeleport;
        copy.pendingInteraction = pendingInteraction;
        copy.pendingPosition = pendingPosition;
        copy.teleportTarget = teleportTarget;
        copy.isDead = isDead;
        copy.branching = branching;
        copy.ready = ready;
        copy.shouldRequestSync = shouldRequestSync;
        copy.inputEnabled = inputEnabled;
        copy.tick = tick;
        copy.cursor = cursor;
        return copy;
    }

    /**
     * Takes over the per-tick input state of another branch (what AttackRangeSolver saves and
     * restores around its probes), not its physics.
     */
    void copyStateFrom(PredictionPlayer other) {
        this.inputState = other.inputState;
        this.lastInputState = other.lastInputState;
        this.isSynced = other.isSynced;
        this.velocity = other.velocity;
        this.idleTicks = other.idleTicks;
    }

    void setPosition(double x, double y, double z) {
        physics.setPosition(x, y, z);
    }

    /**
     * The block row the player stands in before a move; applyFallDistance measures the fall from
     * it.
     */
    int getGroundY() {
        return (int) Math.floor(physics.posY);
    }

    /**
     * Landing clears the fall distance; while airborne, each block row dropped below the row
     * measured before the move adds to it.
     */
    void applyFallDistance(int groundY) {
        if (physics.onGround) {
            physics.fallDistance = 0;
        } else {
            int dropped = groundY - (int) Math.floor(physics.posY);
            if (dropped > 0) {
                physics.fallDistance += dropped;
            }
        }
    }

    /**
     * Starts a new simulated tick: the physics state starts its tick.
     */
    void beginTick() {
        physics.beginTick();
    }

    /**
     * Saves the tick counter so a probe can advance it and resetTick can put it back.
     */
    int markTick() {
        return tick;
    }

    void resetTick(int saved) {
        tick = saved;
    }

    /**
     * Whether the box cached for the target filter still belongs to this branch's position.
     */
    boolean isBoxValid() {
        return cachedBox != null && idleTicks == 0;
    }

    boolean isRiding() {
        return entityData.vehicle != null;
    }

    /**
     * Whether the branch went through the tick without changing its input: the synced flag must
     * equal the one asked for and nothing may be pending.
     */
    boolean isSame(boolean synced) {
        return isSynced == synced && pendingTeleport == null && pendingInteraction == null
                && pendingPosition == null && teleportTarget == null;
    }

    /**
     * Same timeline position, physics, input, player data, world and held-back changes as another
     * branch (Checks borrows the other's world and buffers before mergeWith to leave those out).
     */
    boolean isSameState(PredictionPlayer other) {
        return other != null && tick == other.tick && cursor == other.cursor && isSynced == other.isSynced
                && idleTicks == other.idleTicks && java.util.Objects.equals(lastInputState, other.lastInputState)
                && physics.matches(other.physics) && java.util.Objects.equals(entityData, other.entityData)
                && java.util.Objects.equals(modifiers, other.modifiers)
                && pendingEffects.sameStateAs(other.pendingEffects, null) && damageState.equals(other.damageState)
                && previousActions.equals(other.previousActions)
                && java.util.Objects.equals(actionHandler, other.actionHandler);
    }

    /**
     * A copy matches the branch it was taken from while both hold the same state.
     */
    boolean matches(PredictionPlayer other) {
        return isSameState(other) && isDead == other.isDead;
    }

    /**
     * Joins another branch into this one when both hold the same state; the later attack is kept.
     * Returns false, changing nothing, when they differ.
     */
    boolean mergeWith(PredictionPlayer other) {
        if (!isSameState(other)) {
            return false;
        }
        if (lastAttack == null) {
            lastAttack = other.lastAttack;
        }
        return true;
    }

    /**
     * Replays the entries of one tick from the cursor up to endIdx (exclusive). An action forks the
     * branch as InteractionHandler decides, a world update changes the branch's world
     * (applyUpdate), a teleport puts the branch where it puts the client (NodeState.teleport), so
     * that the client's answer to it can be matched; abilities the server sent become the branch's
     * (NodeState.setAbilities); the hotbar slot the client selected becomes the branch's
     * (LaPermission.selectSlot); a change of the player's data (health, the player's own effects,
     * statuses, swings) goes to the branch's PlayerData (handleEvent); every other entry only moves
     * the cursor on. Moving on to a new tick, the branch splits by the held-back block changes that
     * fall due (Checks.expand), and before a world update, by those that the update touches
     * (Checks.filterBy). Returns the branches that result, this one first.
     */
    List<PredictionPlayer> replay(BlockEntry entry, int endIdx) {
        List<PredictionPlayer> active = List.of(this);
        if (entry.tick() != tick) {
            tick = entry.tick();
            cursor = 0;
            active = Checks.expand(this, tick);
        }
        List events = entry.getEntries();
        for (int i = cursor; i < endIdx; i++) {
            Object event = events.get(i);
            List<PredictionPlayer> next = new ArrayList<>(active.size());
            for (PredictionPlayer branch : active) {
                branch.cursor = i + 1;
                if (event instanceof RecordedAction action) {
                    next.addAll(InteractionHandler.handleAction(branch, action));
                } else if (event instanceof Wrapper update) {
                    for (PredictionPlayer split : Checks.filterBy(List.of(branch), update.value())) {
                        split.applyUpdate(update.value());
                        next.add(split);
                    }
                } else if (event instanceof HeldSlot held) {
                    branch.container.selectSlot(held.slot());
                    next.add(branch);
                } else if (event instanceof ActionBinding teleport) {
                    branch.physics.teleport(teleport.target());
                    next.add(branch);
                } else if (event instanceof Abilities abilities) {
                    branch.physics.setAbilities(abilities);
                    next.add(branch);
                } else if (event instanceof Item item) {
                    branch.entityData.handleEvent(item.action(), branch.stepCounter);
                    next.add(branch);
                } else if (event instanceof Group group && group.entityId() == branch.entityData.id) {
                    for (Object handler : group.handlers()) {
                        if (handler instanceof Item item) {
                            branch.entityData.handleEvent(item.action(), branch.stepCounter);
                        }
                    }
                    next.add(branch);
                } else {
                    next.add(branch);
                }
            }
            active = next;
        }
        return active;
    }

    /**
     * Applies an update of the client's world to the branch's world. A block change, block entity
     * data, block action or chunk biomes go through the branch's world view (WorldChunk refuses
     * them); an acknowledgement of the client's block changes confirms none in a branch that holds
     * none back (pendingEffects, previousActions), and is refused in one that does, since nothing
     * says which it confirms; every other update goes into the branch's WorldChunk.
     */
    void applyUpdate(Block update) {
        switch (update) {
            case BlockChange change -> triggerHandler.sendUpdate(this, change);
            case BlockEntityUpdate blockEntity -> triggerHandler.applyConfig(this, blockEntity);
            case BlockActionEvent action -> triggerHandler.applyOptions(this, action);
            case ByteBlob biomes -> triggerHandler.applyState(this, biomes);
            case BlockChangeAck ack -> {
                if (pendingEffects.size3() != 0 || !previousActions.isEmpty()) {
                    throw new UnsupportedOperationException("nothing says which held-back block changes acknowledgement "
                            + ack.index() + " confirms");
                }
            }
            default -> modifiers.applyUpdate(update, ChunkListener.NO_OP, stepCounter);
        }
    }

    /**
     * Moves the branch through one tick's entries up to limit, like replay, and records the steps
     * taken.
     */
    List<PredictionPlayer> advance(BlockEntry entry, int limit) {
        int from = entry.tick() == tick ? cursor : 0;
        List<PredictionPlayer> result = replay(entry, limit);
        if (stepCounter != null) {
            stepCounter.addSteps(Math.max(0, limit - from));
        }
        return result;
    }

    /**
     * Replays up to endIdx and reports in hitCollision[0] whether any resulting branch collided.
     */
    List<PredictionPlayer> simulateUpTo(BlockEntry entry, int endIdx, boolean[] hitCollision) {
        List<PredictionPlayer> result = replay(entry, endIdx);
        for (PredictionPlayer branch : result) {
            if (branch.physics.collided) {
                hitCollision[0] = true;
            }
        }
        return result;
    }
}

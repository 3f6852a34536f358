package app.epsilon;

import com.github.retrooper.packetevents.protocol.item.type.ItemType;
import com.github.retrooper.packetevents.protocol.item.type.ItemTypes;
import com.github.retrooper.packetevents.protocol.player.GameMode;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

public final class PlayerData implements Cloneable {

    public UUID uuid;
    public String name;
    public int experienceLevel;
    public GameMode gameMode = GameMode.SURVIVAL;
    public boolean invulnerable;
    private static final int SPRINT_LIMIT = sprintLimitValue();
    private static final int JUMP_LIMIT = jumpLimitValue();
    private static final int BURST_LIMIT = burstLimitValue();
    private ActionState actionState = ActionState.DEFAULT;
    private static final int BLOCK_LIMIT = blockLimitValue();
    public int ticksSinceTeleport = initialTeleportTicksValue();
    public float speed = initialSpeedValue();
    public boolean active;
    public int airTicks = initialAirTicksValue();
    public int health = defaultCounterValue();
    public int absorption = initialAbsorptionValue();
    public int layer = defaultLayerValue();
    public Actor effects = Actor.NONE;
    public float elapsed;
    public float deadline = initialDeadlineValue();
    int pendingTicks;
    public boolean hasFlagged;
    public boolean fireImmune;
    public boolean alertSent;
    public PlayerTracker tracker;
    public int breakCount;
    public int jumpCooldown = defaultCounterValue();
    public int fireTicks;
    private static final int HOLD_TICKS = holdTicksValue();
    private static final int MAX_SWAPS = maxSwapsValue();
    private static final int SNAPSHOT_SLOTS = snapshotSlotsValue();
    public DeathLocation lastPacket;
    public int heldSlot;
    public IntRangeSet attributeMap = IntRangeSet.EMPTY;
    public BlockState blockState = BlockState.NONE;
    public InventoryState abilities = InventoryState.EMPTY;
    public ItemType heldItem = ItemTypes.AIR;
    static final ItemUseEntry[] EMPTY_RESULT = IntRangeSet.EMPTY_CHUNKS;

    /**
     * The previous heldItem must be read by transition before it is overwritten. Pending abilities
     * are dropped after each item change.
     */
    public void updateItem(final ItemType item, final int currentTicks, final StatCounters counters) {
        final SearchPlan result = BlockState.transition(
                heldSlot, blockState, attributeMap, this.heldItem, abilities, item, currentTicks, counters);
        heldSlot = result.slot();
        blockState = result.blockState();
        attributeMap = result.ranges();
        this.heldItem = item;
        abilities = InventoryState.EMPTY;
    }

    public boolean canUseItem(final ItemType item) {
        return BlockState.allowsUse(blockState, heldItem, abilities, item);
    }

    /**
     * Never below heldSlot, even when abilities is empty.
     */
    public int getHighestSlot() {
        int highest = heldSlot;
        for (final ItemSlot slot : abilities) {
            highest = Math.max(highest, slot.slot());
        }
        return highest;
    }

    public void applyState(final Frame snapshot, final Actor rotation, final PlayerState gameState) {
        this.active = true;
        this.airTicks = snapshot.x;
        this.health = snapshot.y;
        this.absorption = snapshot.z;
        // Without sequence support the layer falls back to the default instead of the snapshot's
        // sequence.
        this.layer = gameState.supportsSequence() ? snapshot.sequence : defaultLayerValue();
        this.effects = rotation;
        this.elapsed = resetElapsedValue();
        this.deadline = resetDeadlineValue();
    }

    /**
     * A NaN deadline means the window is untimed: only elapsed grows, and only completion is
     * possible. When timed, completion is tested before timeout, so a step that crosses both
     * thresholds reports COMPLETE.
     */
    public Verdict advance(final float deltaTicks) {
        this.elapsed += deltaTicks;
        if (Float.isNaN(this.deadline)) {
            if (this.elapsed >= untimedCompleteThreshold()) return Verdict.COMPLETE;
            return Verdict.PENDING;
        }
        this.deadline += deltaTicks;
        if (this.elapsed >= completeThreshold()) return Verdict.COMPLETE;
        if (this.deadline >= deadlineThreshold()) return Verdict.TIMED_OUT;
        return Verdict.PENDING;
    }

    /**
     * The NaN check comes first, so the negated comparison here means deadline >=
     * completeThreshold. The deadline is pulled to just under the cap and reset if that would not
     * lie after elapsed.
     */
    public void clampDeadline() {
        if (!Float.isNaN(this.deadline) && !(this.deadline < completeThreshold())) {
            this.deadline = Math.nextDown(deadlineCap());
            if (this.deadline <= this.elapsed) {
                this.deadline = resetDeadlineValue();
            }
        }
    }

    /**
     * Merges another elapsed/deadline window into this one. The start becomes the smaller elapsed
     * value and the end becomes the larger real end, where a NaN deadline counts as ending at its
     * own elapsed value. For example, (5, NaN) merged with (3, 8) gives (3, 8). (4, NaN) merged
     * with (4, NaN) has no end past 4, so it gets the fallback deadline.
     */
    void expandBounds(final float elaps, final float dead) {
        final float min = Math.min(this.elapsed, elaps);
        final float extremity = Math.max(firstValid(this.elapsed, this.deadline), firstValid(elaps, dead));
        this.elapsed = min;
        this.deadline = extremity > min ? extremity : fallbackDeadlineValue();
    }

    static float firstValid(final float a, final float b) {
        return Float.isNaN(b) ? a : b;
    }

    public void setBounds(final float elaps, final float dead) {
        this.elapsed = elaps;
        this.deadline = dead;
    }

    boolean isAtStart() {
        return this.elapsed == startElapsedValue() && !Float.isNaN(this.deadline);
    }

    public int getCooldown() {
        return pendingTicks;
    }

    /**
     * Never goes below zero. Returns false without change when no ticks remain.
     */
    public boolean consumeCooldown() {
        if (pendingTicks <= 0) return false;
        pendingTicks--;
        return true;
    }

    public void resetCooldown() {
        pendingTicks = cooldownResetValue();
    }

    public void clearActive() {
        active = false;
    }

    public void resetState() {
        this.active = false;
        this.layer = defaultLayerValue();
        this.elapsed = resetElapsedValue();
        this.deadline = resetDeadlineValue();
        pendingTicks = cooldownResetValue();
    }

    public void handleState(final PlayerState gameState, final boolean canFly) {
        if (gameState.resetsCooldown() && canFly) {
            pendingTicks = cooldownResetValue();
        }
    }

    void resetAndHandle(final PlayerState gameState, final boolean canFly) {
        resetMovement();
        handleState(gameState, canFly);
    }

    void syncState() {
        resetMovement();
    }

    void loadAndRefresh(final Frame command) {
        loadPosition(command);
        flushFallState();
    }

    void loadPosition(final Frame args) {
        this.active = true;
        this.airTicks = args.x;
        this.health = args.y;
        this.absorption = args.z;
    }

    void loadWithRotation(final Frame args, final Actor rotation) {
        this.airTicks = args.x;
        this.health = args.y;
        this.absorption = args.z;
        this.effects = rotation;
        resetState();
    }

    void initFrom(final Frame action, final Actor rotation) {
        pendingTicks = 0;
        this.airTicks = action.x;
        this.health = action.y;
        this.absorption = action.z;
        this.layer = action.sequence;
        this.effects = rotation;
    }

    /**
     * Dispatch depends on the declaration order of Stage. Stage 0 returns before hasFlagged is
     * cleared; every other stage clears it.
     */
    void applyAction(final Frame action, final Actor direction, final Stage stage, final boolean validated, final PlayerState gameState) {
        switch (stage.ordinal()) {
            case 0:
                return;
            case 1:
                resetCooldown();
                break;
            case 2:
                // Active stays set only if this action was validated; it is never turned on here.
                this.active &= validated;
                break;
            case 3:
                applyState(action, direction, gameState);
                break;
            default:
                break;
        }
        this.hasFlagged = false;
    }

    void markStale() {
        this.active = false;
        this.breakCount = staleBreakCountValue();
    }

    /**
     * Calling this twice is not idempotent. When the inventory is dirty, attributeMap and
     * abilities are replaced by their ticked forms, and counters are charged each time.
     */
    ItemUseEntry[] buildEffects(final StatCounters counters) {
        final boolean hasNegativeEffect = tracker.useCount > 0 || tracker.started || tracker.held
                || tracker.trackedIndex >= 0;
        if (hasNegativeEffect) {
            fireTicks = 0;
        }

        // An unchanged slot keeps heldSlot. After slot changes, a negative selection falls back to
        // slot 0.
        final int effectiveSlot = tracker.slotChangeCount == 0 ? heldSlot
                : tracker.selectedSlot >= 0 ? tracker.selectedSlot : 0;

        final boolean itemUseConfirmed = tracker.slotChangeCount > 0 && tracker.selectedSlot >= 0;
        final BlockState effectiveItemUse = itemUseConfirmed ? tracker.blockState : BlockState.NONE;
        final InventoryState effectiveOverrides = itemUseConfirmed ? tracker.inventoryState : abilities;

        // With a clean inventory no budget is charged: the result is empty if the slot is
        // unchanged, else a single entry for the effective slot.
        if (!tracker.inventoryDirty) {
            if (effectiveSlot == heldSlot) return EMPTY_RESULT;
            return new ItemUseEntry[]{
                    new ItemUseEntry(effectiveSlot, IntRangeSet.EMPTY, effectiveItemUse, effectiveOverrides)
            };
        }

        final ItemUseGroup computed = attributeMap.update(heldSlot, counters);
        this.attributeMap = computed.remaining();
        this.abilities = ItemSlot.tick(abilities, counters);
        // abilities is ticked on the line above, so the unconfirmed case uses the post-tick value,
        // not the one read into effectiveOverrides.
        final InventoryState mergedOverrides = itemUseConfirmed
                ? ItemSlot.tick(effectiveOverrides, counters) : abilities;

        final List<ItemUseEntry> collatedResult = new ArrayList<>(computed.entries().length + 1);
        Budgets.consume(counters, computed.entries().length);
        for (final ItemUseEntry entry : computed.entries()) {
            collatedResult.add(new ItemUseEntry(entry.slot(), entry.ranges(),
                    entry.blockState(), mergedOverrides));
        }
        // collatedResult still holds only the computed entries here, so this charges per computed
        // entry, not for the extra slot entry added below.
        Budgets.consume(counters, blockLimitValue() * collatedResult.size());

        // Add an entry for the effective slot if no computed entry covers it
        if (effectiveSlot != heldSlot && collatedResult.stream().noneMatch(
                record -> record.slot() == effectiveSlot)) {
            collatedResult.add(new ItemUseEntry(
                    effectiveSlot, IntRangeSet.EMPTY, effectiveItemUse, mergedOverrides));
        }

        // Callers get entries ordered by ascending slot, with at most one added entry for the
        // effective slot.
        collatedResult.sort(Comparator.comparingInt(ItemUseEntry::slot));
        return collatedResult.toArray(EMPTY_RESULT);
    }

    public boolean isSamePosition(final Frame packet) {
        // A match needs an active, unflagged START frame with identical coordinates and no flags
        // set.
        if (!active || hasFlagged || packet.kind != AttackKind.START) return false;
        if (packet.x != airTicks) return false;

        if (packet.y != health) return false;

        if (packet.z != absorption) return false;
        return packet.flags == 0;
    }

    public String buildMessage(final Frame packet, final boolean validated,
                                final Actor orientation, final boolean impossible) {
        // An unvalidated packet reports only when it carries a nonzero sequence.
        if (!validated) return packet.sequence != 0 ? unvalidatedSequenceMessage() : null;
        boolean skip = false;
        if (!impossible && gameMode != GameMode.SPECTATOR) {
            // The position check applies only to a ShapeSnapshot with the same sequence, outside
            // spectator mode and when not impossible.
            if (lastPacket instanceof ShapeSnapshot snapshot) {
                if (packet.sequence == snapshot.sequence()) {
                    skip = !isAtPosition(snapshot.x(), snapshot.y(), snapshot.z(),
                            orientation);
                }
            }
        }
        return skip ? null : positionMessage();
    }

    public boolean isTracking() {
        return this.tracker.trackedIndex >= 0;
    }

    public String composeMessage(final ActionMarker marker, final Actor orientation,
                                 final boolean validated, final BooleanSupplier conditionVerdict) {
        final String criticalError = isTracking() ? trackingMessage() : null;
        final ActionPhase phase = classifyAction(marker.action(), marker.validated(),
                marker.impossible());
        final boolean isBlockingInteraction = isBlockInteraction(marker.action(), marker.validated());
        final String invalidStateMessage;
        // tracker.gameMode holds the furthest phase reached. A phase that goes backwards yields
        // the ordering message and leaves the recorded phase untouched.
        if (tracker.gameMode.compareTo(phase) > 0) {
            invalidStateMessage = phaseOrderMessage();
        } else {
            tracker.gameMode = phase;
            if (phase.compareTo(ActionPhase.EMPTY_ACTION) > 0 && !isBlockingInteraction) {
                tracker.dead = true;
            }
            invalidStateMessage = null;
        }
        final String droppedPacketError = checkDropped(marker.action(), marker.impossible());
        final String timeoutMessage = buildAlert(marker.action(), marker.validated());
        // Every check runs before a message is picked. The array order below sets priority and the
        // first non-null entry wins.
        final String animationAnomalyError =
                tracker.ticksSinceJump >= 0 && tracker.resetIndex < 0
                        ? checkAnimation(marker.action(), marker.validated(), marker.index(), conditionVerdict)
                        : null;
        final String velocityResponseError = marker.action() instanceof Frame framePacket
                && framePacket.kind == AttackKind.START
                ? buildMessage(framePacket, marker.validated(), orientation, validated) : null;
        if (phase == ActionPhase.FRAME) {
            final Frame snapshot = (Frame) marker.action();
            final boolean d = marker.validated();
            final int c = marker.index();
            // Non-START frames mark the next index as tracked. An unvalidated START marks its own
            // index.
            if (snapshot.kind != AttackKind.START) tracker.trackedIndex = c + 1;
            else if (!d) tracker.trackedIndex = c;
            if (snapshot.kind == AttackKind.FINISH) tracker.climbing = true;
        }
        final String[] messages = new String[messageCount()];
        messages[0] = criticalError;
        messages[1] = invalidStateMessage;
        messages[droppedMessageIndex()] = droppedPacketError;
        messages[alertMessageIndex()] = timeoutMessage;
        messages[animationMessageIndex()] = animationAnomalyError;
        messages[frameMessageIndex()] = velocityResponseError;
        return firstNonNull(messages);
    }

    private static String firstNonNull(final String... messages) {
        for (final String s : messages) {
            if (s != null) return s;
        }
        return null;
    }

    public String checkLevel(final ActionPhase phase,
                              final Operation action) {
        final boolean successfullyModified = isSupported(action);
        if (tracker.gameMode.compareTo(phase) > 0) {
            return phaseOrderMessage();
        }
        tracker.gameMode = phase;
        // Phases after EMPTY_ACTION mark the tracker dead when the operation is a BoolResult or
        // EmptyOperation.
        if (phase.compareTo(ActionPhase.EMPTY_ACTION) > 0
                && !successfullyModified) {
            tracker.dead = true;
        }
        return null;
    }

    static boolean isBlockInteraction(final Action action,
                                        final boolean validated) {
        // && binds tighter than ||, so any ResetPacket matches, but a Frame matches only when it
        // is START and unvalidated.
        return action instanceof ResetPacket
                || action instanceof Frame pos
                && pos.kind == AttackKind.START && !validated;
    }

    static boolean isSupported(final Operation action) {
        return !(action instanceof BoolResult)
                && !(action instanceof EmptyOperation);
    }

    ActionPhase classifyAction(final Action action, final boolean validated,
                                   final boolean impossible) {
        // Item actions count as ITEM_ACTION only once the CONNECTION phase has been reached. A
        // record or subtype matching no case throws.
        return switch (action) {
            case ClientPacket clientPacket -> ActionPhase.NONE;
            case ServerPacket serverPacket -> ActionPhase.NONE;
            case HandshakePacket handshakePacket -> ActionPhase.NONE;
            case ResetPacket resetPacket -> ActionPhase.RESET;
            case UseItemAction useItemAction -> tracker.gameMode.compareTo(ActionPhase.CONNECTION) >= 0
                            ? ActionPhase.ITEM_ACTION : ActionPhase.EARLY_ITEM_ACTION;
            case BlockDigAction blockDigAction -> tracker.gameMode.compareTo(ActionPhase.CONNECTION) >= 0
                            ? ActionPhase.ITEM_ACTION : ActionPhase.EARLY_ITEM_ACTION;
            case PlaceBlockAction placeBlockAction -> tracker.gameMode.compareTo(ActionPhase.CONNECTION) >= 0
                            ? ActionPhase.ITEM_ACTION : ActionPhase.EARLY_ITEM_ACTION;
            case DisconnectPacket disconnectPacket -> ActionPhase.CONNECTION;
            case KeepAlivePacket keepAlivePacket -> ActionPhase.CONNECTION;
            case WrapperPacket wrapperPacket -> impossible ? ActionPhase.WRAPPER_IMPOSSIBLE
                            : ActionPhase.WRAPPER;
            case EmptyAction emptyAction -> ActionPhase.EMPTY_ACTION;
            // CANCEL, STOP and unvalidated START frames are always FRAME. Other frames are FRAME
            // only after a RESET or any phase past NONE.
            case Frame pos -> {
                final boolean suppressed =
                        tracker.gameMode == ActionPhase.RESET
                        || tracker.gameMode.compareTo(ActionPhase.NONE) > 0;
                if (pos.kind == AttackKind.CANCEL
                        || pos.kind == AttackKind.STOP) {
                    yield ActionPhase.FRAME;
                }
                if (pos.kind == AttackKind.START && !validated) {
                    yield ActionPhase.FRAME;
                }
                yield suppressed ? ActionPhase.FRAME
                        : ActionPhase.NONE;
            }
            default -> throw new MatchException(null, null);
        };
    }
}

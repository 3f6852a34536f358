package app.epsilon;

import com.github.retrooper.packetevents.protocol.entity.pose.EntityPose;
import com.github.retrooper.packetevents.protocol.item.type.ItemType;
import com.github.retrooper.packetevents.protocol.item.type.ItemTypes;
import com.github.retrooper.packetevents.protocol.player.GameMode;
import com.github.retrooper.packetevents.protocol.player.InteractionHand;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import lombok.Generated;

/// Root mutable per-player state.
public final class PlayerData implements Cloneable {
    public UUID uuid;
    public String name;
    public int index;
    // The player's entity id, and the first link of its geometry chain in Attackers.linkGraph.
    public int id;
    int linkStart;
    public GameMode gameMode = GameMode.SURVIVAL;
    public boolean enabled = true;
    public boolean alertSent;
    public boolean fireImmune;
    public int foodLevel;
    private static final int DEFAULT_LIMIT = defaultLimit();
    private boolean onGround;
    private boolean sprinting;
    private int attackPhase = unsetValue();
    private static final int MIN_COUNT = baseCount();
    private static final int MAX_COUNT = maxCount();
    private int hitPhase = baseCount();
    private static final int NO_INDEX = noIndex();
    private static final int STEP_SIZE = stepSize();
    private int sprintTicks = initialTicks();
    private static final int MIN_STEP = baseCount();
    private static final int BURST_LIMIT = burstLimit();
    private CombatState combatState = CombatState.OPEN;
    private boolean hidden;
    private Reach2 actionState = Reach2.INITIAL;
    boolean gliding;
    private int hitCount;
    private static final int HOLD_TICKS = holdTicks();
    public int ticksSinceTeleport = initialTeleportTicks();
    public float speed = defaultSpeed();
    public float fallDistance = initialFallDistance();
    private int blockTicks;
    private boolean locked;
    private static final int WINDOW_SIZE = stepSize();
    public boolean canFly = true;
    public boolean invulnerable;
    public int airTicks = initialTicks();
    public int health = noIndex();
    public int absorption = unsetValue();
    public int airSupply = baseCount();
    public Actor effects = Actor.NONE;
    public float elapsed;
    public float deadline = defaultDeadline();
    int stage;
    public boolean active;
    public boolean usedMainHand;
    public boolean flying;
    public boolean glide;
    public PlayerInfo tracker;
    public boolean hasFlagged;
    public int breakCount;
    public Trigger chatSettings = Trigger.DEFAULT;
    public int experienceLevel = constantInt13();
    public int minimumLimit = noIndex();
    public int heldSlot;
    private static final int TICK_LIMIT = tickLimit();
    private static final int MAX_SWAPS = maxSwaps();
    private static final int BLOCK_LIMIT = blockLimit();
    private static final int OFFSET = offset();
    public InteractionHand handSide = InteractionHand.MAIN_HAND;
    public boolean dead;
    private List<HandSequence> activeEffects = List.of();
    private BitSet bitsA;
    private BitSet bitsB;
    public Map<Object, Countdown> attributes = Map.of();
    public AnvilMenu openContainer;
    public int containerId = constantInt11();
    public int fireTicks;
    public BlockState blockState = BlockState.EMPTY;
    public IntRangeSet attributeMap = IntRangeSet.EMPTY;
    public InventoryState abilities = InventoryState.DEFAULT;
    public ItemType heldItem = ItemTypes.AIR;
    public Actor vehicle;
    public boolean spectating;
    public int jumpCooldown = unsetValue();
    public boolean frozen;
    public static final int BASE_COUNT = baseCount();
    static final BlockProperty[] BLOCK_PROPERTIES = BlockState.PROPERTIES;
    private static final PlayerInfo EMPTY_TRACKER = new PlayerInfo();
    // What MoveResolver keeps for the move it simulates: the sneak key of the replayed input, the
    // ticks until the next jump, the value the move input is gated by (ConstantLinker.resolveMovement
    // drops the input at or below its limit) and whether the move is committed.
    public boolean sneakInput;
    // The sneak key the client holds, as its input last reported it.
    public boolean sneakKey;
    public int jumpTicks;
    public float inputFlags = 1;
    public EntityPhase phase = EntityPhase.MOVING;
    // The yaw and the yaw of the tick before (setAngle); whether the data changed since the
    // branch was last confirmed, which keeps a teleport from settling it (MovementPredictor); and
    // whether the branch still waits for the server's answer, which flags the tick when every
    // branch does.
    public float yaw, prevYaw;
    public boolean dirty, awaiting;
    // What the reach search found: bit 1 is set when it completed on an open state, and ready
    // tells whether its result may be used.
    public int flags;
    public final StateFlags stateFlags = new StateFlags();

    /** The readiness of the reach search's result. */
    public static final class StateFlags {
        public boolean ready;
    }

    public PlayerData() {
        this(new PlayerInfo(), new BitSet(), new BitSet());
    }

    private PlayerData(PlayerInfo tracker, BitSet bitsA, BitSet bitsB) {
        this.tracker = tracker;
        this.bitsA = bitsA;
        this.bitsB = bitsB;
    }

    public boolean hasPendingEntries() {
        return !activeEffects.isEmpty();
    }

    public int getPendingCount() {
        return activeEffects.size();
    }

    public boolean matchesAction(int slot, int behavior, int phase, Actor entities) {
        // An empty entities value matches only empty effects; otherwise the comparison is left to
        // entities.matches.
        return slot == airTicks && behavior == health && phase == absorption
                && (entities.isEmpty() ? effects.isEmpty() : entities.matches(effects));
    }

    public void handleEvent(PlayerAction action, StepCounter counters) {
        switch (action) {
            case Spacing spacing -> {
                fallDistance = spacing.start();
                ticksSinceTeleport = spacing.count();
                speed = spacing.end();
            }
            case Scale scale -> fallDistance = scale.factor();
            case TickCount tick -> {
                foodLevel = tick.value();
                // onGround is only ever set here, never cleared.
                if (tick.value() >= holdTicks()) {
                    onGround = true;
                }
            }
            case Idle2 idle -> actionState = Reach2.WAITING;
            case FlightToggle toggle -> canFly = toggle.enabled();
            case Wrapper5 wrapper -> {
                // Only WAITING advances to ACTIVE; every other state is kept.
                if (actionState == Reach2.WAITING) {
                    actionState = Reach2.ACTIVE;
                }
                Pair6 pair = wrapper.content();
                switch (pair.attacker()) {
                    case CUSTOM -> {
                        sprintTicks = initialTicks();
                        // Once attackPhase differs from noIndex(), it is reset to 0 here
                        // regardless of the fall and flight conditions.
                        boolean clear = attackPhase != noIndex()
                                || (fallDistance <= fallThreshold() && canFly && !isBlocked());
                        if (clear) {
                            attackPhase = 0;
                        }
                    }
                    case ACK -> sprintTicks = ackTicks();
                    case CLAIM -> sprintTicks = burstLimit();
                }
                if (pair.target() == DialogExit.BLOCKING) {
                    combatState = CombatState.BLOCKED;
                } else {
                    combatState = !pair.isChanged() ? CombatState.OPEN : CombatState.PENDING;
                }
            }
            case Reset reset -> {
                resetAttackPhase();
                combatState = CombatState.OPEN;
            }
            case Countdown countdown -> {
                // attributes is replaced with a new immutable map rather than mutated; Map.copyOf
                // throws on a null key or value.
                Map<Object, Countdown> map = new HashMap<>(attributes);
                map.put(countdown.label(), countdown);
                attributes = Map.copyOf(map);
            }
            case NamedTarget target -> {
                Map<Object, Countdown> map = new HashMap<>(attributes);
                map.remove(target.name());
                attributes = Map.copyOf(map);
            }
            case HandSequence pending -> {
                // The charge equals the size of the list about to be copied.
                LimitGuard.consume(counters, activeEffects.size());
                // activeEffects is replaced rather than mutated; List.copyOf throws if the new
                // entry is null.
                List<HandSequence> list = new ArrayList<>(activeEffects);
                list.add(pending);
                activeEffects = List.copyOf(list);
            }
        }
    }

    public boolean claimMainHandRange(List<HotbarEntry> slots, int start, int count, int pos, StepCounter counters) {
        if (start > slots.size()) {
            return false;
        }

        LimitGuard.consume(counters, start);
        // This covers the last start entries. Every entry is checked before any bit is set, so a
        // failure leaves bitsA unchanged, though the guard charge above is still made.
        for (int i = slots.size() - start; i < slots.size(); i++) {
            HotbarEntry entry = slots.get(i);
            if (bitsA.get(i) || entry.hand() != InteractionHand.MAIN_HAND
                    || entry.kind() != count
                    || pos > entry.limit()) {
                return false;
            }
        }

        bitsA.set(slots.size() - start, slots.size());
        return true;
    }

    public boolean claimHandRange(List<HotbarEntry> slots, int i, int j, int k, int x, StepCounter counters) {
        if (i < 0) {
            return false;
        }
        if (i + j > slots.size()) {
            return false;
        }

        LimitGuard.consume(counters, j);
        // This covers the half-open range [i, i + j). All entries are checked before any is
        // claimed, so a failure claims nothing.
        for (int n = i; n < i + j; n++) {
            HotbarEntry entry = slots.get(n);
            if (bitsA.get(n) || entry.hand() != InteractionHand.MAIN_HAND
                    || entry.kind() != k
                    || x > entry.limit()) {
                return false;
            }
        }

        bitsA.set(i, i + j);
        return true;
    }

    public boolean claimSingleHand(List<HotbarEntry> slots, int j, InteractionHand idx, int kind, int y) {
        if (j >= slots.size()) {
            return false;
        }
        if (bitsA.get(j)) {
            return false;
        }
        HotbarEntry entry = slots.get(j);
        if (entry.hand() != idx) {
            return false;
        }
        if (entry.kind() != kind) {
            return false;
        }
        if (y > entry.limit()) {
            return false;
        }
        bitsA.set(j);
        return true;
    }

    public boolean claimCandidate(List<HotbarEntry> slots, int limit, int type, int oldp, StepCounter counters) {
        if (limit >= slots.size()) {
            return false;
        }
        if (bitsA.get(limit)) {
            return false;
        }
        LimitGuard.consume(counters, limit);

        // This is the number of unclaimed slots before limit. Example: limit 5 with slots 1 and 3
        // claimed gives 3, enough for up to 3 pending entries to sit ahead.
        int candidates = limit - bitsA.get(0, limit).cardinality();

        HotbarEntry entry = slots.get(limit);
        boolean match = candidates >= activeEffects.size()
                && entry.hand() == InteractionHand.MAIN_HAND
                && entry.kind() == type
                && oldp <= entry.limit();

        if (match) {
            // The slot is marked in bitsB rather than bitsA, so it stays visible to unclaimed and
            // is only excluded from the degraded and trailing counts in countCandidates.
            bitsB.set(limit);
        }
        return match;
    }

    public boolean matchesPendingEntries(List<HotbarEntry> slots, StepCounter counters) {
        return pendingMatches(unclaimed(slots, counters), counters);
    }

    // Entries of the given list whose index is not claimed in bitsA.
    private List<HotbarEntry> unclaimed(List<HotbarEntry> slots, StepCounter counters) {
        if (bitsA.isEmpty()) {
            // With no slot claimed, this returns the caller's list itself, not a copy, and charges
            // nothing.
            return slots;
        }
        LimitGuard.consume(counters, slots.size());
        List<HotbarEntry> result = new ArrayList<>();
        for (int i = 0; i < slots.size(); i++) {
            if (!bitsA.get(i)) {
                result.add(slots.get(i));
            }
        }
        return result;
    }

    // Whether the pending entries line up with the head of the candidates.
    private boolean pendingMatches(List<HotbarEntry> candidates, StepCounter counters) {
        if (activeEffects.size() > candidates.size()) {
            return false;
        }

        LimitGuard.consume(counters, activeEffects.size());
        for (int j = 0; j < activeEffects.size(); j++) {
            HandSequence pending = activeEffects.get(j);
            HotbarEntry entry = candidates.get(j);
            // Only hand and kind are compared, position by position; limits are not checked here.
            if (pending.hand() != entry.hand()) {
                return false;
            }
            if (pending.sequence() != entry.kind()) {
                return false;
            }
        }

        return true;
    }

    public boolean processCommitted(List<HotbarEntry> slots, int type, int cursor, BlockVector selectPos, boolean nextState, boolean oldp, StepCounter counters) {

        trimHotbar(slots, type, cursor, selectPos.cursor(), nextState, counters);

        boolean storageMatch = countCandidates(slots, selectPos, oldp, counters);

        tracker.atCursor = minimumLimit >= 0
                && minimumLimit == selectPos.cursor();

        // Raw slot positions are converted to positions in the unclaimed list so they compare with
        // the loop index i. Example: end 4 with slot 1 claimed gives 3.
        int firstCandidate = unclaimed(slots.subList(0, selectPos.end()), counters).size();

        int rpIndex = minimumLimit < 0 ? noIndex()
                : unclaimed(slots.subList(0, minimumLimit), counters).size();

        // The limit is clamped to the list size so subList stays in range.
        int selectIndex = tracker.selectLimit < 0 ? unboundedIndex()
                : unclaimed(slots.subList(0, Math.min(tracker.selectLimit, slots.size())), counters).size();

        List<HotbarEntry> stacks = unclaimed(slots, counters);

        boolean validAppend = storageMatch && pendingMatches(stacks, counters);

        usedMainHand = false;

        LimitGuard.consume(counters, Math.max(0, stacks.size() - activeEffects.size()));
        // The loop starts after the pending entries, which pendingMatches already compared with
        // the head of stacks.
        for (int i = activeEffects.size(); i < stacks.size(); i++) {
            HotbarEntry entry = stacks.get(i);

            if (i >= selectIndex) {
                validAppend = false;
            }
            if (entry.kind() != type || cursor > entry.limit()) {
                validAppend = false;
            }

            if (entry.hand() == InteractionHand.MAIN_HAND) {
                usedMainHand = true;
                if (i < firstCandidate) {
                    tracker.beforeEndCount++;
                }
                if (i < firstCandidate && openContainer == null) {
                    tracker.unattachedCount++;
                }
                if (rpIndex >= 0 && i >= rpIndex) {
                    tracker.afterLimitCount++;
                }
            }
        }
        // afterLimitCount is not reset here, so this tests the running total across calls.
        if (rpIndex >= 0 && tracker.afterLimitCount == 1) {
            flying = true;
        }

        // Pending entries and both claim sets are cleared whether or not the append was valid.
        // countCandidates and every unclaimed view above must run before this.
        activeEffects = List.of();
        bitsA.clear();
        bitsB.clear();

        if (!validAppend) {
            tracker.flagged = true;
        }

        return validAppend;
    }

    // Sets the bounds that processCommitted and countCandidates read for this commit, each a raw
    // slot index or -1 when unset. An entry is live when it is of the kind and the cursor has not
    // passed its limit. minimumLimit is the first unclaimed slot from selectCursor on that holds a
    // live main-hand entry; changeStart is the first slot whose entry is not live. Without a next
    // state the list is trimmed after the selected slot: selectLimit and selectCap lie one past it,
    // and may lie past the list end.
    private void trimHotbar(List<HotbarEntry> slots, int type, int cursor, int selectCursor, boolean nextState, StepCounter counters) {
        LimitGuard.consume(counters, slots.size());
        minimumLimit = -1;
        tracker.changeStart = -1;
        for (int j = 0; j < slots.size(); j++) {
            HotbarEntry entry = slots.get(j);
            boolean live = entry.kind() == type && cursor <= entry.limit();
            if (minimumLimit < 0 && j >= selectCursor && live
                    && entry.hand() == InteractionHand.MAIN_HAND && !bitsA.get(j)) {
                minimumLimit = j;
            }
            if (tracker.changeStart < 0 && !live) {
                tracker.changeStart = j;
            }
        }
        tracker.selectLimit = nextState ? -1 : selectCursor + 1;
        tracker.selectCap = tracker.selectLimit;
    }

    public void markTrackerDirty() {
        // flagged is sticky: this method and processCommitted only ever set it.
        if (tracker.degradedCount > 0 || tracker.endsAtLast || tracker.hasTrailing) {
            tracker.flagged = true;
        }
    }

    private boolean countCandidates(List<HotbarEntry> slots, BlockVector range, boolean allowReplace, StepCounter counters) {
        boolean storageMatch = true;

        LimitGuard.consume(counters, slots.size());
        int i = 0;
        int removed = 0;

        int firstShift = noIndex();

        int lastDegraded = unsetValue();

        int materialChanges = 0;

        int selectCap = tracker.selectCap >= 0 ? tracker.selectCap : slots.size();

        // This is reset on each call, unlike the tracker counters in processCommitted, which are
        // only ever incremented.
        tracker.degradedCount = 0;

        for (int j = 0; j < slots.size(); j++) {
            // The counter advances only for unclaimed slots, because the bitsA test
            // short-circuits. So the first activeEffects.size() unclaimed slots are skipped as the
            // ones pending entries occupy, matching the head check in pendingMatches.
            if (bitsA.get(j) || i++ < activeEffects.size()) {
                continue;
            }
            // This is overwritten on every visited slot, so after the loop it holds the last
            // visited index, not the first.
            firstShift = j;

            if (tracker.changeStart >= 0 && j >= tracker.changeStart && j < selectCap) {
                materialChanges++;
            }

            HotbarEntry entry = slots.get(j);
            if (entry.hand() != InteractionHand.MAIN_HAND || (!allowReplace || entry.isFlagged())) {
                storageMatch = false;
            }
            // Slots marked by claimCandidate still count toward storageMatch and materialChanges
            // above, but are left out of the degraded and trailing tallies.
            if (bitsB.get(j)) {
                continue;
            }
            if (j < range.end()) {
                if (j < range.start()) {
                    storageMatch = false;
                }

                tracker.degradedCount++;
                lastDegraded = j;
            } else {
                removed++;

                // Past range.end() at most one trailing slot is allowed, and it must not lie
                // before the cursor.
                if (j < range.cursor() || removed > 1) {
                    storageMatch = false;
                }
            }
        }

        tracker.hasTrailing = removed > 0;

        // With a select cap, any change inside the window fails the match. Without one, a single
        // change is tolerated and reported through singleChange.
        if (tracker.selectCap >= 0 ? materialChanges > 0 : materialChanges > 1) {
            storageMatch = false;
        }

        tracker.singleChange = tracker.changeStart >= 0 && tracker.selectCap < 0 && materialChanges == 1;

        // When the last degraded slot is also the last slot visited, lies at or past the cursor,
        // and the range reaches the list end, it is taken as the end marker and dropped from
        // degradedCount.
        tracker.endsAtLast = range.end() == slots.size()
                && lastDegraded >= range.cursor()
                && lastDegraded == firstShift;

        if (tracker.endsAtLast) {
            tracker.degradedCount--;
        }

        return storageMatch;
    }

    public boolean mayBuild = true;
    public boolean mayFly;
    public int ticksExisted;
    private boolean spawned;
    private boolean spawnConfirmed;
    private int lifeTicks = inactiveValue();
    private static final int IDLE_TIMER = timerIdle();
    private static final int DEATH_ANIMATION_TICKS = deathAnimationTicks();
    private int respawnTicks = timerIdle();
    private static final int RESPAWN_TICKS_CAP = respawnTicksCap();
    private int dimensionTimer = pendingValue();
    private LoadPhase loadPhase = LoadPhase.NONE;
    private boolean deathHandled;
    private DeathState deathState = DeathState.ALIVE;
    private int respawnDelay;
    private static final int RESPAWN_DELAY_TICKS = respawnDelayTicks();
    public int viewDistance = settledValue();
    private int deathTime;
    private boolean deathAnimationDone;
    public boolean respawnScreen = true;
    public boolean respawnPending;
    public int lastTeleportId = pendingValue();
    public int lastConfirmedId = unsetValue();
    public float exhaustion;
    public float saturation = defaultSaturation();
    int pingTicks;
    public WindowState window;
    public boolean useMatched;
    public int expectedUses;
    public int openTicks;
    public int selectedSlot = unsetValue();
    public int cursorSlot;
    private List confirmedUses = List.of();
    private BitSet matchedUses;
    public Camera camera;
    public int statusTicks;
    public EntityPose pose = EntityPose.STANDING;
    public FluidContact fluidContact = FluidContact.NONE;
    public TargetBlock targetBlock;

    /// Returns the reason a window click is rejected, or null when it is accepted.
    public String validateClick(ClickRequest click) {
        // window must be set. The checks run in this order, so a locked window is reported before
        // slot or click errors.
        if (window.locked) {
            if (flowGate() == 0) {
                while (true) {
                    if (flowCheck() == 0) {
                        return lockedWindowReason();
                    }
                }
            }
            return lockedWindowReason();
        }
        if (cursorSlot == blockedSlot()) {
            return blockedSlotReason();
        }
        if (!click.isValid()) {
            if (flowGate() == 0) {
                while (true) {
                    if (flowCheck() == 0) {
                        return invalidClickReason();
                    }
                }
            }
            return invalidClickReason();
        }
        if (click.type() == ClickType.UNKNOWN) {
            if (flowGuard() == 0) {
                while (true) {
                    if (flowGuard() == 0) {
                        return invalidClickTypeReason();
                    }
                }
            }
            return invalidClickTypeReason();
        }
        if (click.type() == ClickType.CLONE) {
            if (flowGuard() == 0) {
                while (true) {
                    if (flowCheck() == 0) {
                        break;
                    }
                }
            }
            // Clone is restricted only in windows whose id is above 1, where it needs creative
            // mode and an item on the cursor.
            if (window.windowId > 1) {
                if (flowLatch() == 0) {
                    while (true) {
                        if (flowGuard() == 0) {
                            break;
                        }
                    }
                }
                if (gameMode != GameMode.CREATIVE) {
                    if (flowGate() == 0) {
                        while (true) {
                            if (flowCheck() == 0) {
                                return cloneOutsideCreativeReason();
                            }
                        }
                    }
                    return cloneOutsideCreativeReason();
                }
                if (!click.hasCursorItem()) {
                    return cloneWithoutItemReason();
                }
            }
        }
        return null;
    }

    /// Returns the reason a game mode change is rejected, or null when it is accepted.
    public String validateGameModeChange(GameMode mode, Supplier supplier) {
        if (ticksExisted < graceTicks()) {
            return gameModeTooEarlyReason();
        }
        if (mode == gameMode) {
            if (flowGuard() == 0) {
                while (true) {
                    if (flowCheck() == 0) {
                        break;
                    }
                }
            }
            // Re-selecting the current mode is rejected unless the requested mode or the
            // supplier's mode is spectator. The supplier is called only when the mode is unchanged
            // and not spectator.
            if (mode != GameMode.SPECTATOR && supplier.get() != GameMode.SPECTATOR) {
                return sameGameModeReason();
            }
        }
        return null;
    }

    public String checkReady() {
        String reason;
        // Ready once ticksExisted reaches readyTicks(). Before that, notReadyReason() is returned.
        if (ticksExisted >= readyTicks()) {
            if (flowCheck() == 0) {
                while (true) {
                    if (flowCheck() == 0) {
                        break;
                    }
                }
            }
            reason = null;
        } else {
            reason = notReadyReason();
            if (flowGate() != 0) {
                return reason;
            }
        }
        while (true) {
            if (flowLatch() == 0) {
                break;
            }
        }
        return reason;
    }

    public String confirmSpawn() {
        // Confirmation is accepted only after spawned is set. checkSpawnConfirmed reports the
        // result.
        if (!spawned) {
            if (flowLatch() == 0) {
                while (true) {
                    if (flowGuard() == 0) {
                        return notSpawnedReason();
                    }
                }
            }
            return notSpawnedReason();
        }
        spawnConfirmed = true;
        return null;
    }

    public String checkSpawnConfirmed() {
        return spawnConfirmed ? null : spawnUnconfirmedReason();
    }

    /// Returns the reason a respawn is rejected, or null when it is accepted.
    public String handleRespawn(RespawnSource source) {
        boolean immediateRespawn;
        // Immediate respawn applies only to a player at or below deathHealthLimit() with the
        // respawn screen off.
        if (health <= deathHealthLimit()) {
            if (flowGuard() == 0) {
                while (true) {
                    if (flowCheck() == 0) {
                        break;
                    }
                }
            }
            immediateRespawn = !respawnScreen;
        } else {
            immediateRespawn = false;
        }
        boolean timerRunning = dimensionTimer != unsetValue();
        if (immediateRespawn) {
            PlayerData data = this;
            // While a dimension is loading or loaded, an immediate respawn is accepted and the
            // respawn state is reset outright.
            if (data.loadPhase == LoadPhase.LOADING || data.loadPhase == LoadPhase.LOADED) {
                resetRespawn();
                return null;
            }
        }
        l2: {
            if (immediateRespawn && lifeTicks == inactiveValue()) {
                if (flowGate() == 0) {
                    while (true) {
                        if (flowCheck() == 0) {
                            break;
                        }
                    }
                }
                if (!isMarkedDead() && !timerRunning) {
                    if (source == RespawnSource.SERVER) {
                        return null;
                    }
                    // A client request on a first unhandled death grants deathRespawnDelay()
                    // accepted requests. deathHandled limits this to once per tick, because tick
                    // clears it.
                    if (source == RespawnSource.CLIENT && !deathHandled) {
                        deathHandled = true;
                        respawnDelay = deathRespawnDelay();
                        if (flowLatch() != 0) {
                            break l2;
                        }
                    }
                }
            }
            while (true) {
                if (flowGuard() == 0) {
                    break;
                }
            }
        }
        boolean lifeSettled;
        // A settled life counter still counts as unsettled while a dimension timer runs and
        // loading has not reached LOADED.
        if (lifeTicks >= finalDeathTick()) {
            PlayerData data = this;
            lifeSettled = !(data.dimensionTimer != inactiveValue() && data.loadPhase != LoadPhase.LOADED);
        } else {
            lifeSettled = false;
        }
        boolean respawnSettled;
        if (respawnTicks >= settledValue()) {
            PlayerData data = this;
            boolean waiting;
            if (data.dimensionTimer != timerIdle() && data.loadPhase != LoadPhase.LOADED) {
                if (flowGate() == 0) {
                    while (true) {
                        if (flowGuard() == 0) {
                            break;
                        }
                    }
                }
                waiting = true;
            } else {
                waiting = false;
            }
            respawnSettled = !waiting;
        } else {
            respawnSettled = false;
        }
        l6: {
            if (!lifeSettled) {
                if (!respawnSettled) {
                    // With neither counter settled, a marked death with no timer running is
                    // cleared and accepted.
                    if (isMarkedDead() && !timerRunning) {
                        deathState = DeathState.ALIVE;
                        return null;
                    }
                    // Each pending delay step accepts one request and returns both counters to
                    // pending and unset.
                    if (respawnDelay > 0) {
                        respawnDelay--;
                        lifeTicks = pendingValue();
                        respawnTicks = unsetValue();
                        return null;
                    }
                    if (timerRunning) {
                        if (isMarkedDead()) {
                            return respawnConflictReason();
                        }
                        PlayerData data = this;
                        if ((data.dimensionTimer != unsetValue() && data.loadPhase != LoadPhase.LOADED)
                                && (lifeTicks != pendingValue() || health <= zeroHealth())) {
                            return respawnConflictReason();
                        }
                    }
                    if (lifeTicks == pendingValue() && (!(health <= zeroHealth()) || !respawnScreen)) {
                        if (immediateRespawn) {
                            return deadRespawnReason();
                        }
                        return aliveRespawnReason();
                    }
                    return unexpectedRespawnReason();
                }
                if (flowGate() != 0) {
                    break l6;
                }
            }
            while (true) {
                if (flowLatch() == 0) {
                    break;
                }
            }
        }
        // A settled life restarts both counters, except that a respawn counter at inactiveValue()
        // is kept. If the respawn was immediate and the respawn counter was settled, respawnDelay
        // is armed again.
        if (lifeSettled) {
            lifeTicks = 0;
            if (respawnTicks != inactiveValue()) {
                respawnTicks = 0;
            }
            if (immediateRespawn && respawnSettled) {
                if (flowGuard() == 0) {
                    while (true) {
                        if (flowCheck() == 0) {
                            break;
                        }
                    }
                }
                respawnDelay = respawnDelayTicks();
            }
        } else {
            // Otherwise the life counter restarts only for a player at or below lowHealthLimit()
            // with the respawn screen on, and the respawn counter returns to pending.
            lifeTicks = health <= lowHealthLimit() && respawnScreen ? 0 : inactiveValue();
            respawnTicks = pendingValue();
        }
        return null;
    }

    void tick(boolean skipRevive, boolean keepRespawnTicks) {
        // Respawn delay and the once-per-tick death handling last only until the next tick:
        // handleRespawn spends respawnDelay, and this drops whatever is left.
        respawnDelay = 0;
        deathHandled = false;
        if (dimensionTimer != unsetValue()) {
            if (flowGuard() == 0) {
                while (true) {
                    if (flowCheck() == 0) {
                        break;
                    }
                }
            }
            PlayerData data = this;
            // A dead player with the respawn screen on, whose dimension is still loading and who
            // is not marked dead, moves to LOADED and restarts the life counter, so the wait below
            // ends.
            if (data.loadPhase == LoadPhase.LOADING && !data.isMarkedDead() && data.health <= deadHealth() && data.respawnScreen) {
                data.loadPhase = LoadPhase.LOADED;
                data.lifeTicks = 0;
            }
            PlayerData current = this;
            boolean waiting;
            l2: {
                // Waiting is decided before the countdown, so a timer that expires this tick still
                // skips the counters below.
                if (current.dimensionTimer != timerIdle() && current.loadPhase != LoadPhase.LOADED) {
                    waiting = true;
                } else {
                    waiting = false;
                    if (flowGate() != 0) {
                        break l2;
                    }
                }
                while (true) {
                    if (flowGuard() == 0) {
                        break;
                    }
                }
            }
            // timerDisabled() never counts down. Otherwise the pre-decrement fires onTimerExpired
            // on the tick the timer reaches 0.
            if (dimensionTimer != timerDisabled() && --dimensionTimer == 0) {
                onTimerExpired();
            }
            if (waiting) {
                return;
            }
        }
        l4: {
            // An idle life counter restarts only when skipRevive is false, the player is not
            // marked dead, health is at or below deadHealth() and the respawn screen is on.
            if (lifeTicks == timerIdle()) {
                if (skipRevive || isMarkedDead()) {
                    return;
                }
                if (flowGate() == 0) {
                    while (true) {
                        if (flowLatch() == 0) {
                            break;
                        }
                    }
                }
                if (!(health <= deadHealth()) || !respawnScreen) {
                    return;
                }
                lifeTicks = 0;
                if (flowLatch() != 0) {
                    break l4;
                }
            }
            while (true) {
                if (flowCheck() == 0) {
                    break;
                }
            }
        }
        // lifeTicks stops growing at settledValue().
        if (lifeTicks < settledValue()) {
            if (flowGuard() == 0) {
                while (true) {
                    if (flowCheck() == 0) {
                        break;
                    }
                }
            }
            lifeTicks++;
        }
        // Once started, respawnTicks counts up to respawnTicksCap(). While pending, it starts at 0
        // on the tick lifeTicks reaches settledValue(), unless keepRespawnTicks is set.
        if (respawnTicks != pendingValue()) {
            if (respawnTicks < respawnTicksCap()) {
                respawnTicks++;
            }
        } else if (lifeTicks == settledValue() && !keepRespawnTicks) {
            respawnTicks = 0;
            if (flowCheck() != 0) {
                return;
            }
        }
        while (true) {
            if (flowGate() == 0) {
                break;
            }
        }
    }

    boolean isMarkedDead() {
        boolean marked;
        if (deathState != DeathState.ALIVE) {
            marked = true;
        } else {
            marked = false;
            if (flowCheck() != 0) {
                return marked;
            }
        }
        while (true) {
            if (flowGate() == 0) {
                break;
            }
        }
        return marked;
    }

    boolean isDead() {
        boolean dead;
        l1: {
            l2: {
                l3: {
                    // Dead means deathState is DEAD, or the life counter is set while health is at
                    // or below deadHealth() and the respawn screen is on.
                    if (deathState != DeathState.DEAD) {
                        if (flowLatch() == 0) {
                            while (true) {
                                if (flowCheck() == 0) {
                                    break;
                                }
                            }
                        }
                        if (lifeTicks != unsetValue()) {
                            if (flowGuard() == 0) {
                                while (true) {
                                    if (flowLatch() == 0) {
                                        break;
                                    }
                                }
                            }
                            if (health <= deadHealth()) {
                                if (flowGate() == 0) {
                                    while (true) {
                                        if (flowGate() == 0) {
                                            break;
                                        }
                                    }
                                }
                                if (respawnScreen) {
                                    if (flowCheck() != 0) {
                                        break l2;
                                    }
                                    break l3;
                                }
                            }
                        }
                        dead = false;
                        if (flowGuard() != 0) {
                            return dead;
                        }
                        break l1;
                    }
                }
                while (true) {
                    if (flowGate() == 0) {
                        break;
                    }
                }
            }
            dead = true;
        }
        while (true) {
            if (flowCheck() == 0) {
                break;
            }
        }
        return dead;
    }

    private void onTimerExpired() {
        if (dimensionTimer == unsetValue()) {
            if (flowGuard() == 0) {
                while (true) {
                    if (flowGate() == 0) {
                        return;
                    }
                }
            }
            return;
        }
        PlayerData data = this;
        boolean waiting;
        l1: {
            // Waiting is read before the timer is reassigned, since the reassignment changes the
            // result.
            if (data.dimensionTimer != timerIdle() && data.loadPhase != LoadPhase.LOADED) {
                waiting = true;
            } else {
                waiting = false;
                if (flowGuard() != 0) {
                    break l1;
                }
            }
            while (true) {
                if (flowLatch() == 0) {
                    break;
                }
            }
        }
        dimensionTimer = pendingValue();
        if (waiting) {
            PlayerData state = this;
            boolean revive;
            // After a wait, the life counter restarts unless it is pending and the player is
            // either above zeroHealth(), has the respawn screen off, or is already marked dead.
            if (state.lifeTicks == pendingValue()) {
                if (flowLatch() == 0) {
                    while (true) {
                        if (flowGuard() == 0) {
                            break;
                        }
                    }
                }
                if (state.health <= zeroHealth() && state.respawnScreen) {
                    if (flowCheck() == 0) {
                        while (true) {
                            if (flowGuard() == 0) {
                                break;
                            }
                        }
                    }
                    revive = !state.isMarkedDead();
                } else {
                    revive = false;
                }
            } else {
                revive = true;
            }
            if (revive) {
                if (flowGate() == 0) {
                    while (true) {
                        if (flowCheck() == 0) {
                            break;
                        }
                    }
                }
                state.lifeTicks = 0;
                if (flowLatch() != 0) {
                    return;
                }
            }
            while (true) {
                if (flowLatch() == 0) {
                    return;
                }
            }
        }
    }

    void advanceLoadPhase() {
        if (loadPhase == LoadPhase.QUEUED) {
            loadPhase = LoadPhase.LOADING;
        }
    }

    void resetLife() {
        // Starts a fresh life at 0 with the respawn counter inactive and the timer idle, whereas
        // resetRespawn returns the life counter to pending.
        lifeTicks = 0;
        respawnTicks = inactiveValue();
        PlayerData data = this;
        data.dimensionTimer = timerIdle();
        data.loadPhase = LoadPhase.NONE;
    }

    void resetRespawn() {
        lifeTicks = pendingValue();
        respawnTicks = unsetValue();
        deathState = DeathState.ALIVE;
        PlayerData data = this;
        data.dimensionTimer = inactiveValue();
        data.loadPhase = LoadPhase.NONE;
    }

    void scheduleRespawn(boolean died) {
        int delay;
        l1: {
            // A death at or below deadHealth() with the respawn screen off gets graceTicks() of
            // delay. Every other case sets the delay to 0.
            if (died) {
                if (flowGate() == 0) {
                    while (true) {
                        if (flowLatch() == 0) {
                            break;
                        }
                    }
                }
                if (health <= deadHealth()) {
                    if (flowGate() == 0) {
                        while (true) {
                            if (flowGate() == 0) {
                                break;
                            }
                        }
                    }
                    if (!respawnScreen) {
                        if (flowCheck() == 0) {
                            while (true) {
                                if (flowLatch() == 0) {
                                    break;
                                }
                            }
                        }
                        delay = graceTicks();
                        break l1;
                    }
                }
            }
            delay = 0;
            if (flowCheck() != 0) {
                respawnDelay = delay;
                return;
            }
        }
        while (true) {
            if (flowCheck() == 0) {
                break;
            }
        }
        respawnDelay = delay;
    }

    void reset() {
        PlayerData data = this;
        data.dimensionTimer = unsetValue();
        data.loadPhase = LoadPhase.NONE;
        deathTime = 0;
        ticksExisted = 0;
        spawned = false;
        spawnConfirmed = false;
        targetBlock = null;
        resetRespawn();
    }

    boolean tickDeathTime() {
        boolean finished;
        l1: {
            if (health <= deadHealth()) {
                if (flowGate() == 0) {
                    while (true) {
                        if (flowGate() == 0) {
                            break;
                        }
                    }
                }
                // deathTime grows only while health stays at or below deadHealth(). finished is
                // true only on the tick it equals deathAnimationTicks(), so later ticks store
                // false again. Only reset() sets deathTime back to 0.
                if (++deathTime == deathAnimationTicks()) {
                    if (flowLatch() == 0) {
                        while (true) {
                            if (flowGuard() == 0) {
                                break;
                            }
                        }
                    }
                    finished = true;
                    break l1;
                }
            }
            finished = false;
            if (flowLatch() != 0) {
                deathAnimationDone = finished;
                return deathAnimationDone;
            }
        }
        while (true) {
            if (flowCheck() == 0) {
                break;
            }
        }
        deathAnimationDone = finished;
        return deathAnimationDone;
    }

    boolean isLastDeathTick() {
        boolean last;
        l1: {
            if (health <= deadHealth()) {
                if (flowGate() == 0) {
                    while (true) {
                        if (flowGuard() == 0) {
                            break;
                        }
                    }
                }
                // Looks one tick ahead: true when the next increment reaches finalDeathTick().
                if (deathTime + 1 == finalDeathTick()) {
                    if (flowCheck() == 0) {
                        while (true) {
                            if (flowCheck() == 0) {
                                break;
                            }
                        }
                    }
                    last = true;
                    break l1;
                }
            }
            last = false;
            if (flowLatch() != 0) {
                return last;
            }
        }
        while (true) {
            if (flowLatch() == 0) {
                break;
            }
        }
        return last;
    }

    public boolean consumeDeathComplete() {
        // Read and clear, so each completion is reported once.
        boolean done = this.deathAnimationDone;
        this.deathAnimationDone = false;
        return done;
    }

    public boolean isDeathComplete() {
        return deathAnimationDone;
    }

    int getDeathTime() {
        return deathTime;
    }

    /// Marks the newest unmatched main-hand use at or after fromIndex that fits the slot and sequence.
    private void matchUse(List list, int slot, int minSequence, int fromIndex, boolean enabled, StepCounter sink) {
        if (!enabled) {
            if (flowGuard() == 0) {
                while (true) {
                    if (flowGate() == 0) {
                        return;
                    }
                }
            }
            return;
        }
        int scanned = 0;
        // Scans from the newest entry down to fromIndex. An empty list, or a fromIndex past the
        // end, records 0 and marks nothing. Bit i of matchedUses stands for entry i of list.
        int index = list.size() - 1;
        while (index >= fromIndex) {
            scanned++;
            // Matched entries are skipped, so each entry is matched at most once.
            if (matchedUses.get(index)) {
                index--;
                continue;
            }
            InteractionData use = (InteractionData) list.get(index);
            LimitGuard.consume(sink, scanned + index);
            // Only the newest unmatched entry is tested, and the method returns after it whether
            // or not it matched. It qualifies if the unmatched entries before it number at least
            // confirmedUses.size(). For example, at index 5 with 2 of indices 0..4 already
            // matched, 3 remain, so it passes when up to 3 uses are confirmed.
            if (index - matchedUses.get(0, index).cardinality() >= confirmedUses.size() && use.hand() == InteractionHand.MAIN_HAND
                    && (use.slot() == slot && minSequence <= use.sequence())) {
                matchedUses.set(index);
                useMatched = true;
            }
            return;
        }
        // Reached only when every entry from fromIndex up is already matched.
        LimitGuard.consume(sink, scanned);
    }

    public boolean consumeUseMatch() {
        // Returns true only when a match was seen exactly when a use was expected and at most one
        // use was expected. With expectedUses 2 the result is false even with a match. Both fields
        // are cleared on every path.
        boolean matched = this.useMatched;
        boolean expected;
        l1: {
            if (expectedUses > 0) {
                if (flowCheck() == 0) {
                    while (true) {
                        if (flowGuard() == 0) {
                            break;
                        }
                    }
                }
                expected = true;
            } else {
                expected = false;
                if (flowLatch() != 0) {
                    break l1;
                }
            }
            while (true) {
                if (flowLatch() == 0) {
                    break;
                }
            }
        }
        boolean consistent;
        l4: {
            if (matched == expected) {
                if (flowGuard() == 0) {
                    while (true) {
                        if (flowGate() == 0) {
                            break;
                        }
                    }
                }
                if (expectedUses <= 1) {
                    if (flowCheck() == 0) {
                        while (true) {
                            if (flowGate() == 0) {
                                break;
                            }
                        }
                    }
                    consistent = true;
                    break l4;
                }
            }
            consistent = false;
            if (flowLatch() != 0) {
                boolean result = consistent;
                this.useMatched = false;
                expectedUses = 0;
                return result;
            }
        }
        while (true) {
            if (flowCheck() == 0) {
                break;
            }
        }
        boolean result = consistent;
        this.useMatched = false;
        expectedUses = 0;
        return result;
    }

    public void setGameMode(GameMode gameMode) {
        this.gameMode = gameMode;
        boolean canBuild;
        l1: {
            l2: {
                // Building is off in adventure and spectator, and flight is allowed in creative
                // and spectator. flying itself is left unchanged.
                if (gameMode != GameMode.ADVENTURE) {
                    if (flowGuard() == 0) {
                        while (true) {
                            if (flowGuard() == 0) {
                                break;
                            }
                        }
                    }
                    if (gameMode != GameMode.SPECTATOR) {
                        if (flowGate() == 0) {
                            while (true) {
                                if (flowLatch() == 0) {
                                    break;
                                }
                            }
                        }
                        canBuild = true;
                        break l2;
                    }
                }
                canBuild = false;
                if (flowGate() != 0) {
                    break l1;
                }
            }
            while (true) {
                if (flowGuard() == 0) {
                    break;
                }
            }
        }
        mayBuild = canBuild;
        boolean canFly;
        if (gameMode != GameMode.CREATIVE) {
            if (flowGate() == 0) {
                while (true) {
                    if (flowLatch() == 0) {
                        break;
                    }
                }
            }
            if (gameMode != GameMode.SPECTATOR) {
                canFly = false;
                if (flowCheck() != 0) {
                    mayFly = canFly;
                    return;
                }
            } else {
                canFly = true;
            }
        } else {
            canFly = true;
        }
        while (true) {
            if (flowCheck() == 0) {
                break;
            }
        }
        mayFly = canFly;
    }

    public void copyAttributes() {
        // An empty map is kept as it is.
        if (attributes.isEmpty()) {
            return;
        }
        HashMap map = new HashMap<>();
        // The map is replaced by an unmodifiable one holding each value's copy(). Map.copyOf
        // throws on a null name or copy.
        attributes.forEach((BiConsumer<Object, Countdown>) (name, value) -> map.put(name, value.copy()));
        attributes = Map.copyOf(map);
    }

    public static boolean countsAsActivity(ReplayedAction action) {
        boolean counts;
        // A pattern switch throws NullPointerException for a null action.
        switch (action) {
            case PositionDelta move -> counts = false;
            case NoopAction rotate -> counts = false;
            case EmptyAction2 keepAlive -> counts = false;
            case UuidAction spectate -> counts = false;
            case EntityIdAction spectateEntity -> counts = false;
            case Frame dig -> {
                l2: {
                    // Digging counts only when it starts or finishes.
                    if (dig.origin() != AttackKind.START) {
                        if (flowLatch() == 0) {
                            while (true) {
                                if (flowGate() == 0) {
                                    break;
                                }
                            }
                        }
                        if (dig.origin() != AttackKind.FINISH) {
                            counts = false;
                            break;
                        }
                        if (flowCheck() != 0) {
                            break l2;
                        }
                    }
                    while (true) {
                        if (flowCheck() == 0) {
                            break;
                        }
                    }
                }
                counts = true;
            }
            case PlaceBlockAction interact -> counts = true;
            case UseItemAction useItem -> counts = true;
            case SlotIndex pickEntity -> counts = true;
            case Jump attack -> counts = true;
            case BlockDigAction place -> counts = true;
            case BlockPosition pickBlock -> {
                counts = true;
                if (flowLatch() != 0) {
                    return counts;
                }
            }
        }
        while (true) {
            if (flowGuard() == 0) {
                break;
            }
        }
        return counts;
    }

    /// Spectators interacting do not count as activity.
    public boolean isActivity(ReplayedAction action) {
        boolean active;
        l1: {
            l2: {
                if (action instanceof PlaceBlockAction) {
                    if (flowGuard() == 0) {
                        while (true) {
                            if (flowLatch() == 0) {
                                break;
                            }
                        }
                    }
                    if (gameMode == GameMode.SPECTATOR) {
                        break l2;
                    }
                }
                if (countsAsActivity(action)) {
                    active = true;
                    break l1;
                }
            }
            active = false;
            if (flowCheck() != 0) {
                return active;
            }
        }
        while (true) {
            if (flowGate() == 0) {
                break;
            }
        }
        return active;
    }

    public void openWindow() {
        window.open = true;
        // Each opening gets a new windowId, which validateClick compares against 1.
        window.windowId++;
    }

    public boolean isValidSpectate(SpectateAction action, EntityTracker tracker) {
        if (gameMode != GameMode.SPECTATOR) {
            if (flowGuard() == 0) {
                while (true) {
                    if (flowLatch() == 0) {
                        return false;
                    }
                }
            }
            return false;
        }
        Camera camera = this.camera;
        if (camera instanceof EntityCamera) {
            if (flowLatch() == 0) {
                while (true) {
                    if (flowCheck() == 0) {
                        break;
                    }
                }
            }
            EntityCamera entityCamera = (EntityCamera) camera;
            // With an entity camera, the target must equal that entity's tracked UUID.
            // Objects.equals treats two nulls as equal.
            return Objects.equals(action.target, tracker.uuidOf(entityCamera.entityId));
        }
        // Without an entity camera, only a null target while viewing self is valid.
        if (action.target == null) {
            if (flowCheck() == 0) {
                while (true) {
                    if (flowGuard() == 0) {
                        break;
                    }
                }
            }
            if (tracker.isViewingSelf()) {
                if (flowGate() == 0) {
                    while (true) {
                        if (flowGate() == 0) {
                            return true;
                        }
                    }
                }
                return true;
            }
        }
        return false;
    }

    public void finishRespawn() {
        // Runs once per pending respawn, because the flag is cleared before the state is reset.
        if (!respawnPending) {
            if (flowGuard() == 0) {
                while (true) {
                    if (flowGuard() == 0) {
                        return;
                    }
                }
            }
            return;
        }
        respawnPending = false;
        PlayerData data = this;
        data.exhaustion = zeroHealth();
        data.saturation = defaultSaturation();
        resetStatus();
        window.stateId = unsetValue();
    }

    public void resetStatus() {
        statusTicks = 0;
        pose = EntityPose.STANDING;
        fluidContact = FluidContact.NONE;
        effects = EffectRules.clearedOnRespawn(effects);
    }

    private static final int SPRINT_LIMIT = sprintLimitValue();
    private static final int JUMP_LIMIT = jumpLimitValue();
    public int layer = defaultLayerValue();
    int pendingTicks;
    private static final int SNAPSHOT_SLOTS = snapshotSlotsValue();
    public InteractAction lastPacket;
    static final ItemUseEntry[] EMPTY_RESULT = IntRangeSet.EMPTY_CHUNKS;

    /**
     * The previous heldItem must be read by transition before it is overwritten. Pending abilities
     * are dropped after each item change.
     */
    public void updateItem(final ItemType item, final int currentTicks, final StepCounter counters) {
        final SearchPlan result = HeldItemFactory.transition(
                heldSlot, blockState, attributeMap, this.heldItem, abilities, item, currentTicks, counters);
        heldSlot = result.depth();
        blockState = result.parent();
        attributeMap = result.step();
        this.heldItem = item;
        abilities = InventoryState.EMPTY;
    }

    public boolean canUseItem(final ItemType item) {
        return HeldItemFactory.allowsUse(blockState, heldItem, abilities, item);
    }

    /** Whether the sneak key held differs from the one of the replayed input. */
    boolean hasSneakChange() {
        return sneakKey != sneakInput;
    }

    /** Starts a new simulated move: the sneak key is read again and the move is not committed. */
    void resetMove() {
        sneakInput = false;
        phase = EntityPhase.MOVING;
    }

    /** Whether the teleport the player was sent is answered in this tick. */
    boolean isTeleporting() {
        return ticksSinceTeleport == 0;
    }

    /** Whether nothing of the player's hand use is still waiting to be matched. */
    boolean isStable() {
        return !hasPendingEntries();
    }

    /**
     * Whether the player does not move by its own input: it rides, spectates through another
     * entity or is dead.
     */
    boolean isPassive() {
        return vehicle != null || spectating || dead;
    }

    /** Whether the player's box collides with what it moves into: not while spectating or dead. */
    boolean isCollidable() {
        return !spectating && !dead;
    }

    /** Sets the yaw and the yaw of the tick before, which MovementCollisions turns to probe a move. */
    void setAngle(float yaw, float prevYaw) {
        this.yaw = yaw;
        this.prevYaw = prevYaw;
    }

    /**
     * Never below heldSlot, even when abilities is empty.
     */
    public int getHighestSlot() {
        int highest = heldSlot;
        for (final HeldItemFactory slot : abilities) {
            highest = Math.max(highest, slot.depth());
        }
        return highest;
    }

    public void applyState(final Frame snapshot, final Actor rotation, final PlayerState gameState) {
        this.active = true;
        this.airTicks = snapshot.left();
        this.health = snapshot.top();
        this.absorption = snapshot.right();
        // Without sequence support the layer falls back to the default instead of the snapshot's
        // sequence.
        this.layer = gameState.supportsSequence() ? snapshot.layer() : defaultLayerValue();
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

    /** Whether a blocking dialog has blocked the player's combat. */
    boolean isBlocked() {
        return combatState == CombatState.BLOCKED;
    }

    /**
     * An action the player takes while a blocking dialog holds its combat; results and empty
     * actions are no actions of the player's own.
     */
    boolean isBlocked(Operation action) {
        return isBlocked() && isSupported(action);
    }

    /** Puts the attack phase back to where a new PlayerData starts it. */
    private void resetAttackPhase() {
        attackPhase = unsetValue();
    }

    void resetAndHandle(final PlayerState gameState, final boolean canFly) {
        clearActive();
        handleState(gameState, canFly);
    }

    void syncState() {
        clearActive();
    }

    void loadAndRefresh(final Frame command) {
        loadPosition(command);
        resetCooldown();
    }

    void loadPosition(final Frame args) {
        this.active = true;
        this.airTicks = args.left();
        this.health = args.top();
        this.absorption = args.right();
    }

    void loadWithRotation(final Frame args, final Actor rotation) {
        this.airTicks = args.left();
        this.health = args.top();
        this.absorption = args.right();
        this.effects = rotation;
        resetState();
    }

    void initFrom(final Frame action, final Actor rotation) {
        pendingTicks = 0;
        this.airTicks = action.left();
        this.health = action.top();
        this.absorption = action.right();
        this.layer = action.layer();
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
    ItemUseEntry[] buildEffects(final StepCounter counters) {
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
        final BlockState effectiveItemUse = itemUseConfirmed ? tracker.vehicleType : BlockState.NONE;
        final InventoryState effectiveOverrides = itemUseConfirmed ? tracker.worldType : abilities;

        // With a clean inventory no budget is charged: the result is empty if the slot is
        // unchanged, else a single entry for the effective slot.
        if (!tracker.inventoryDirty) {
            if (effectiveSlot == heldSlot) return EMPTY_RESULT;
            return new ItemUseEntry[]{
                    new ItemUseEntry(effectiveSlot, IntRangeSet.EMPTY, effectiveItemUse, effectiveOverrides)
            };
        }

        final ItemUseGroup computed = attributeMap.splitAt(heldSlot, counters);
        this.attributeMap = computed.owner();
        this.abilities = HeldItemFactory.resolveAll(abilities, counters);
        // abilities is ticked on the line above, so the unconfirmed case uses the post-tick value,
        // not the one read into effectiveOverrides.
        final InventoryState mergedOverrides = itemUseConfirmed
                ? HeldItemFactory.resolveAll(effectiveOverrides, counters) : abilities;

        final List<ItemUseEntry> collatedResult = new ArrayList<>(computed.entries().length + 1);
        Budgets.consume(counters, computed.entries().length);
        for (final ItemUseEntry entry : computed.entries()) {
            collatedResult.add(new ItemUseEntry(entry.index(), entry.source(),
                    entry.mode(), mergedOverrides));
        }
        // collatedResult still holds only the computed entries here, so this charges per computed
        // entry, not for the extra slot entry added below.
        Budgets.consume(counters, blockLimitValue() * collatedResult.size());

        // Add an entry for the effective slot if no computed entry covers it
        if (effectiveSlot != heldSlot && collatedResult.stream().noneMatch(
                record -> record.index() == effectiveSlot)) {
            collatedResult.add(new ItemUseEntry(
                    effectiveSlot, IntRangeSet.EMPTY, effectiveItemUse, mergedOverrides));
        }

        // Callers get entries ordered by ascending slot, with at most one added entry for the
        // effective slot.
        collatedResult.sort(Comparator.comparingInt(ItemUseEntry::index));
        return collatedResult.toArray(EMPTY_RESULT);
    }

    public boolean isSamePosition(final Frame packet) {
        // A match needs an active, unflagged START frame with identical coordinates and no flags
        // set.
        if (!active || hasFlagged || packet.origin() != AttackKind.START) return false;
        if (packet.left() != airTicks) return false;

        if (packet.top() != health) return false;

        if (packet.right() != absorption) return false;
        return packet.bottom() == 0;
    }

    public String buildMessage(final Frame packet, final boolean validated,
                                final Actor orientation, final boolean impossible) {
        // An unvalidated packet reports only when it carries a nonzero sequence.
        if (!validated) return packet.layer() != 0 ? unvalidatedSequenceMessage() : null;
        boolean skip = false;
        if (!impossible && gameMode != GameMode.SPECTATOR) {
            // The position check applies only to a ShapeSnapshot with the same sequence, outside
            // spectator mode and when not impossible.
            if (lastPacket instanceof ShapeSnapshot snapshot) {
                if (packet.layer() == snapshot.sequence()) {
                    skip = !matchesAction(snapshot.x(), snapshot.y(), snapshot.z(),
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
        final String droppedPacketError = buildMessage(marker.action(), marker.impossible());
        final String timeoutMessage = buildAlert(marker.action(), marker.validated());
        // Every check runs before a message is picked. The array order below sets priority and the
        // first non-null entry wins.
        final String animationAnomalyError =
                tracker.ticksSinceJump >= 0 && tracker.resetIndex < 0
                        ? buildWarning(marker.action(), marker.validated(), marker.index(), conditionVerdict)
                        : null;
        final String velocityResponseError = marker.action() instanceof Frame framePacket
                && framePacket.origin() == AttackKind.START
                ? buildMessage(framePacket, marker.validated(), orientation, validated) : null;
        if (phase == ActionPhase.FRAME) {
            final Frame snapshot = (Frame) marker.action();
            final boolean d = marker.validated();
            final int c = marker.index();
            // Non-START frames mark the next index as tracked. An unvalidated START marks its own
            // index.
            if (snapshot.origin() != AttackKind.START) tracker.trackedIndex = c + 1;
            else if (!d) tracker.trackedIndex = c;
            if (snapshot.origin() == AttackKind.FINISH) tracker.climbing = true;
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
        // Empty3.
        if (phase.compareTo(ActionPhase.EMPTY_ACTION) > 0
                && !successfullyModified) {
            tracker.dead = true;
        }
        return null;
    }

    static boolean isBlockInteraction(final Operation action,
                                        final boolean validated) {
        // && binds tighter than ||, so any NoopAction matches, but a Frame matches only when it
        // is START and unvalidated.
        return action instanceof NoopAction
                || action instanceof Frame pos
                && pos.origin() == AttackKind.START && !validated;
    }

    static boolean isSupported(final Operation action) {
        return !(action instanceof BoolResult)
                && !(action instanceof Empty3);
    }

    ActionPhase classifyAction(final Operation action, final boolean validated,
                                   final boolean impossible) {
        // Item actions count as ITEM_ACTION only once the CONNECTION phase has been reached. The
        // cases are the twelve ReplayedAction types, the actions the branches replay; any other operation
        // throws.
        return switch (action) {
            case Jump attack -> ActionPhase.NONE;
            case PositionDelta drop -> ActionPhase.NONE;
            case UuidAction spectate -> ActionPhase.NONE;
            case NoopAction release -> ActionPhase.RESET;
            case UseItemAction useItemAction -> tracker.gameMode.compareTo(ActionPhase.CONNECTION) >= 0
                            ? ActionPhase.ITEM_ACTION : ActionPhase.EARLY_ITEM_ACTION;
            case BlockDigAction blockDigAction -> tracker.gameMode.compareTo(ActionPhase.CONNECTION) >= 0
                            ? ActionPhase.ITEM_ACTION : ActionPhase.EARLY_ITEM_ACTION;
            case PlaceBlockAction placeBlockAction -> tracker.gameMode.compareTo(ActionPhase.CONNECTION) >= 0
                            ? ActionPhase.ITEM_ACTION : ActionPhase.EARLY_ITEM_ACTION;
            case BlockPosition disconnectPacket -> ActionPhase.CONNECTION;
            case SlotIndex keepAlivePacket -> ActionPhase.CONNECTION;
            case EntityIdAction spectateEntity -> impossible ? ActionPhase.WRAPPER_IMPOSSIBLE
                            : ActionPhase.WRAPPER;
            case EmptyAction2 emptyAction -> ActionPhase.EMPTY_ACTION;
            // CANCEL, STOP and unvalidated START frames are always FRAME. Other frames are FRAME
            // only after a RESET or any phase past NONE.
            case Frame pos -> {
                final boolean suppressed =
                        tracker.gameMode == ActionPhase.RESET
                        || tracker.gameMode.compareTo(ActionPhase.NONE) > 0;
                if (pos.origin() == AttackKind.CANCEL
                        || pos.origin() == AttackKind.STOP) {
                    yield ActionPhase.FRAME;
                }
                if (pos.origin() == AttackKind.START && !validated) {
                    yield ActionPhase.FRAME;
                }
                yield suppressed ? ActionPhase.FRAME
                        : ActionPhase.NONE;
            }
            default -> throw new MatchException(null, null);
        };
    }

    public boolean allowFlight = true;
    public boolean invulnerable2;
    private static final int MAX_AIR_TICKS = airTicksLimit();
    private boolean hitQueued;
    public int fallDistance2 = constantInt1();
    int cooldown;
    public InteractionHand lastDamage = InteractionHand.MAIN_HAND;
    public int foodTickTimer;
    public boolean shieldBlocking;
    public boolean flagB;
    // A freshly created tracker, used to tell whether the current one was ever touched
    private static final PlayerInfo DEFAULT_STATE = new PlayerInfo();

    private String buildMessage(Operation action, boolean flag2) {
        return switch(action) {
            // Delegating here also sets tracker.flying as a side effect.
            case NoopAction release -> getDefaultMessage();
            // A dig step: the Frame that the translator posts (BlockAction is its other name).
            case Frame dig -> {
                yield null;
            }
            case InfoPacket infoPacket -> {
                yield null;
            }
            case EntityIdAction spectateEntity -> {
                if (flag2 &&
                    tracker.sneaking) {
                    yield sneakPacketMessage();
                } else yield null;
            }
            default -> {
                if (tracker.sneaking) {
                    yield sneakDefaultMessage();
                } else yield null;
            }
        };
    }

    private String buildAlert(Operation action, boolean flag2) {
        if (fireTicks != fireTicksMarker()) return null;
        // && binds tighter than ||, so the origin and flag2 condition applies only to BlockAction.
        // The other three action types always produce the alert.
        return (action instanceof Jump
        || action instanceof PositionDelta
        || action instanceof UuidAction
        || action instanceof BlockAction blockAction
        && (blockAction.origin() != ActionOrigin.DIRECT || flag2)) ? alertMessage() : null;
    }

    public void setHeight(final int height) {
        tracker.ticksSinceJump = height;
        tracker.ticksSinceFall = resetTicks();
    }

    private String buildWarning(Operation action, boolean flag2,
            final int positions, BooleanSupplier bypass
    ) {
        // A BlockAction counts as item use when its origin is INDIRECT or flag2 is set. Either
        // this or a blocked action stores positions as ticksSinceFall and suppresses the warning.
        boolean marksUse = action instanceof BlockAction blockAction
                && (blockAction.origin() == ActionOrigin.INDIRECT || flag2);
        if (isBlocked(action) || marksUse) {
            tracker.ticksSinceFall = positions;
            if (marksUse) tracker.usingItem = true;
            return null;
        }
        // bypass is consulted only once the phase reaches CONNECTION.
        if (tracker.gameMode.compareTo(ActionPhase.CONNECTION) >= 0 &&
            bypass.getAsBoolean()) {
            tracker.ticksSinceFall = tracker.ticksSinceJump;
            return null;
        }
        return warningMessage();
    }

    public String updateStage(boolean flag2,
            final Stage mode,
            final Resolver resolver
    ) {
        String msg = null;
        // Walk forward from the tracked stage until the resolver settles on one
        Stage current = tracker.mode;
        Stage resolved;
        // The walk stops only at NONE or at a stage the resolver answers with ordinal 0 (keep that
        // stage) or 2 (treat as NONE). Any other answer moves on through next(), so next() must
        // reach NONE or an answering stage.
        while (true) {
            if (current == Stage.NONE) {
                resolved = Stage.NONE;
                break;
            }
            switch (resolver.at(current).ordinal()) {
                case 0:
                    resolved = current;
                    break;
                case 2:
                    resolved = Stage.NONE;
                    break;
                default:
                    current = current.next();
                    continue;
            }
            break;
        }

        if (resolved != mode) {
            if (resolved != Stage.NONE) {
                msg = stageMismatchMessage();
            } else if (tracker.onGround && tracker.swimming) {
                msg = groundSwimMessage();
            } else {
                if (tracker.onGround) {
                    if (breakCount > 0) {
                        msg = breakCountMessage();
                    } else if (flag2) {
                        msg = stageFlagMessage();
                    }
                    tracker.swimming = true;
                }
                // Reached whenever the resolved stage is NONE and the ground-swim case did not
                // apply, so breakCount resets even when a message was just built from it.
                breakCount = breakCountReset();

                // The second walk only runs when nothing above produced a message, and compares
                // the mode against the stage resolved from FIRST.
                if (msg == null) {
                    // Same walk, starting from the first stage
                    Stage first = Stage.FIRST;
                    Stage firstResolved;
                    while (true) {
                        if (first == Stage.NONE) {
                            firstResolved = Stage.NONE;
                            break;
                        }
                        switch (resolver.at(first).ordinal()) {
                            case 0:
                                firstResolved = first;
                                break;
                            case 2:
                                firstResolved = Stage.NONE;
                                break;
                            default:
                                first = first.next();
                                continue;
                        }
                        break;
                    }
                    if (firstResolved != mode) {
                        msg = firstStageMessage();
                    }
                }
            }
        }

        // The tracked stage is overwritten with the requested mode on every call, whether or not a
        // message was produced.
        tracker.mode = mode;
        return msg;
    }

    public void setGrounded(boolean grounded) {
        PlayerInfo st = this.tracker;
        // Grounding clears the stage. Otherwise the stage advances one step.
        st.mode = grounded ? Stage.NONE
                : tracker.mode.next();
    }

    public void markDead() {
        tracker.onGround = true;
        tracker.mode = Stage.NONE;
    }

    /**
     * flying is always set to true on the way out. A sneaking player only gets a message if an
     * earlier call already set it.
     */
    public String getDefaultMessage() {
        String message = null;
        if (tracker.sneaking) {
            if (tracker.flying) {
                message = sneakFlyingMessage();
            }
        } else {
            message = notSneakingMessage();
        }
        tracker.flying = true;
        return message;
    }

    public void resetTracker() {
        tracker = new PlayerInfo();
        // Decrements only while positive, so a non-negative count never goes below zero.
        if (breakCount > 0) breakCount--;
    }

    public String buildPunishment(
            final boolean onGround,
            final boolean pendingTeleportState,
            final BooleanSupplier impulseReposition,
            final StepCounter positionBuffer
    ) {
        final String primary = onGround
                ? buildPunishmentDetail(pendingTeleportState, impulseReposition, positionBuffer)
                : null;


        // Off the ground the detail is skipped and fireTicks is set to the marker value.
        // buildAlert returns null unless fireTicks still holds that marker.
        if (!onGround) fireTicks = fireTicksMarker();
        return primary;
    }

    // Judges the tracked position context by the game mode: a spectator holds no item in use, so
    // a PRIMARY context that moves the item-use chains on is reported. Otherwise null.
    private String applyGameMode(CheckContext context) {
        if (gameMode == GameMode.SPECTATOR && context.type() == CheckType.PRIMARY && context.delta() > 0) {
            return "item use moved on while spectating";
        }
        return null;
    }

    private String buildPunishmentDetail(
            final boolean pendingTeleportState,
            final BooleanSupplier impulseReposition,
            final StepCounter positionBuffer
    ) {
        final boolean creative = gameMode == GameMode.CREATIVE;
        String msg = tracker.ticksSinceTeleport == 0
                        ? null
                        : applyGameMode(tracker.lastPosition);

        if (tracker.ticksSinceTeleport > 0) {
            if (tracker.lastPosition.type() == CheckType.PRIMARY) {
                final int diff = tracker.lastPosition
                        .delta();
                tracker.ticksSinceSpawn = heldSlot;
                tracker.vehicleType = blockState;
                tracker.worldType = abilities;

                // Order matters: heldSlot and blockState are copied to the tracker and used for
                // the shift before being cleared below.
                attributeMap = attributeMap
                        .shiftWithin(heldSlot, blockState,
                                diff, positionBuffer);
                heldSlot = 0;
                blockState = BlockState.EMPTY;
                abilities = HeldItemFactory
                        .advanceAll(abilities, diff, positionBuffer);
            }
        }

        final boolean slotChanged = tracker.lastSlot > 0 && !pendingTeleportState;
        final boolean moving = tracker.ticksSinceVelocity > 0 || tracker.gliding || hasFlagged;
        final boolean flaggedIdle = hasFlagged && tracker.ticksSinceVelocity == 0 && !tracker.gliding;
        // True only on the tick where ticksSinceVelocity is exactly 1, with no glide, flag,
        // pending teleport or water.
        final boolean firstTick = tracker.ticksSinceVelocity == 1 && !tracker.gliding && !hasFlagged && !pendingTeleportState && !tracker.inWater;

        final boolean jumpReady = jumpCooldown >= 0;
        // With the jump cooldown non-negative this needs groundTicks of 1 and active. Otherwise
        // flying or levitating is enough.
        final boolean landedActive = firstTick
                && (jumpReady ? tracker.groundTicks == 1 && active : flying || tracker.levitating);
        final boolean landedIdle = firstTick && jumpReady && tracker.groundTicks == 1 && !active;
        // Airborne is what remains of moving once the flagged-idle and both landed cases are
        // excluded.
        final boolean airborne = moving && !flaggedIdle && !landedActive && !landedIdle;

        final boolean suspended = landedActive
                || !moving && (tracker.inWater || flying || tracker.climbing);
        final boolean fireMarked = fireTicks == fireTicksPending();

        // impulseReposition is only called when fireTicks is positive or the player is airborne.
        final boolean repositioned = (fireTicks > 0 || airborne) && impulseReposition.getAsBoolean();

        final boolean sneakSuspended = suspended && tracker.sneaking;

        // A fireTicks value equal to the pending marker is kept. Otherwise a reposition or a
        // sneaking suspension clears it.
        if ((repositioned || sneakSuspended) && !fireMarked) fireTicks = 0;

        // Evaluated before the message chain, so buildSecondary may set alertSent even when
        // another message wins.
        final String secondary = jumpReady && !tracker.climbing && tracker.lastRotation != null
                ? buildSecondary(landedActive, landedIdle, airborne)
                : null;

        // Priority: reposition, then velocity, then fire ticks. Only when none of them applies
        // does the secondary message fill a gap left by applyGameMode.
        if (airborne && repositioned) {
            msg = repositionMessage();
        } else if (!creative && slotChanged
                && (tracker.ticksSinceVelocity > 1 || flying || jumpReady || tracker.gliding || tracker.inWater)) {
            msg = velocityMessage();
        } else if (fireTicks > 0 && suspended) {
            msg = fireTicksMessage();
        } else if (msg == null) {
            msg = secondary;
        }

        // fireTicks is refreshed only when no message was produced. When not moving it is
        // refreshed only while suspended.
        if (msg == null) {
            if (!moving) {
                if (suspended) {
                    fireTicks = !creative && slotChanged && !hasFlagged ? fireCooldown() : 0;
                }
            } else {
                fireTicks = !creative && slotChanged && !hasFlagged ? fireCooldown() : 0;
            }
        }

        // Runs after any refresh, so a fresh cooldown is already one lower on return: a cooldown
        // of 5 is stored as 4.
        if (fireTicks > 0) fireTicks--;

        return msg;
    }

    /**
     * Callers pass landedActive, landedIdle and airborne in that order. config1 reads fireTicks
     * after buildPunishmentDetail may already have cleared it.
     */
    private String buildSecondary(
            final boolean walking,
            final boolean running,
            final boolean sprinting
    ) {
        final Settings3 rot = tracker.lastRotation;
        final boolean config1 = rot.width() == 0
                && rot.fullscreen() && tracker.riding && fireTicks <= 0;
        final boolean config2 = rot.vsync()
                && !tracker.sneaking && !tracker.usingItem;

        // Side effect independent of the returned message.
        if (!walking && config2 && rot.debug()) {
            alertSent = true;
        }

        if (walking && !config1) return walkingMessage();
        if (running && !config1 && !config2) return runningMessage();
        if (sprinting && !config2) return sprintingMessage();
        return null;
    }

    /**
     * DEFAULT_STATE is a shared static instance and must never be modified, or this comparison
     * drifts.
     */
    boolean isDefaultState() {
        return tracker.equals(DEFAULT_STATE);
    }

    PlayerData applySnapshot(final ActionRecord snapshot) {
        // Object.clone is shallow: the copy shares tracker, bitsA, bitsB and every referenced
        // object with this instance.
        final PlayerData O = this.cloneState();
        O.heldSlot = snapshot.tick();
        O.attributeMap = snapshot.span();
        O.blockState = snapshot.chain();
        O.abilities = snapshot.modifiers();
        O.heldItem = snapshot.itemType();
        // A null lastDamage in the snapshot keeps the current value.
        if (snapshot.source() != null) O.lastDamage = snapshot.source();
        O.fireTicks = snapshot.mode();

        return O;
    }

    PlayerData copyBase() {
        final PlayerData o = this.cloneState();
        o.heldSlot = 0;
        o.attributeMap = IntRangeSet.EMPTY;
        o.blockState = BlockState.EMPTY;
        o.abilities = InventoryState.EMPTY;
        // Cleared to null rather than ItemTypes.AIR, unlike a fresh instance.
        o.heldItem = null;
        o.fireTicks = 0;
        return o;
    }

    PlayerData copyForSimulation() {
        final PlayerData o = copyBase();
        o.active = false;
        final int h = defaultCounter();
        o.absorption = o.health = o.airTicks = h;
        o.fallDistance2 = resetTicks();
        o.effects = Actor.EMPTY;
        o.elapsed = resetElapsed();
        o.deadline = resetDeadline();
        o.cooldown = 0;

        return o;
    }

    /**
     * Same resets as copyForSimulation, but the held slot, item and fire state are kept.
     */
    PlayerData copyForTrial() {
        final PlayerData O = this.cloneState();
        O.active = false;
        final int h = defaultCounter();
        O.absorption = O.health = O.airTicks = h;
        O.fallDistance2 = resetTicks();
        O.effects = Actor.EMPTY;
        O.elapsed = resetElapsed();
        O.deadline = resetDeadline();
        O.cooldown = 0;

        return O;
    }

    private PlayerData cloneState() {
        try {
            return (PlayerData) super.clone();
        } catch (CloneNotSupportedException e) {
            // Cannot happen because this class implements Cloneable.
            throw new AssertionError(e);
        }
    }

    /**
     * Unlike cloneState, this copy duplicates tracker, both bitsets, effects and vehicle. Every
     * other field is assigned by hand, so a new field must be added here or the copy silently
     * keeps its default.
     */
    public PlayerData copyWith(IdentityCache copier) {
        PlayerData result = new PlayerData(this.tracker.copy(), (BitSet) this.bitsA.clone(), (BitSet) this.bitsB.clone());
        result.uuid = this.uuid;
        result.id = this.id;
        result.linkStart = this.linkStart;
        result.name = this.name;
        result.ticksSinceTeleport = this.ticksSinceTeleport;
        result.gameMode = this.gameMode;
        result.allowFlight = this.allowFlight;
        result.invulnerable = this.invulnerable;
        result.invulnerable2 = this.invulnerable2;
        result.foodLevel = this.foodLevel;
        result.onGround = this.onGround;
        result.sprinting = this.sprinting;
        result.attackPhase = this.attackPhase;
        result.hitPhase = this.hitPhase;
        result.sprintTicks = this.sprintTicks;
        result.combatState = this.combatState;
        result.hitQueued = this.hitQueued;
        result.actionState = this.actionState;
        result.gliding = this.gliding;
        result.hitCount = this.hitCount;
        result.flags = this.flags;
        result.stateFlags.ready = this.stateFlags.ready;
        result.experienceLevel = this.experienceLevel;
        result.speed = this.speed;
        result.fallDistance = this.fallDistance;
        result.blockTicks = this.blockTicks;
        result.hidden = this.hidden;
        result.canFly = this.canFly;
        result.active = this.active;
        result.airTicks = this.airTicks;
        result.health = this.health;
        result.absorption = this.absorption;
        result.fallDistance2 = this.fallDistance2;
        result.effects = copier.lookup(this.effects);
        result.elapsed = this.elapsed;
        result.deadline = this.deadline;
        result.cooldown = this.cooldown;
        result.hasFlagged = this.hasFlagged;
        result.fireImmune = this.fireImmune;
        result.flying = this.flying;
        result.alertSent = this.alertSent;
        result.glide = this.glide;
        result.airSupply = this.airSupply;
        result.chatSettings = this.chatSettings;
        result.breakCount = this.breakCount;
        result.jumpCooldown = this.jumpCooldown;
        result.fireTicks = this.fireTicks;
        result.lastDamage = this.lastDamage;
        result.dead = this.dead;
        result.activeEffects = this.activeEffects;
        result.attributes = this.attributes;
        result.lastPacket = this.lastPacket;
        result.foodTickTimer = this.foodTickTimer;
        result.heldSlot = this.heldSlot;
        result.attributeMap = this.attributeMap;
        result.blockState = this.blockState;
        result.abilities = this.abilities;
        result.heldItem = this.heldItem;
        result.vehicle = this.vehicle == null ? null : copier.lookup(this.vehicle);
        result.shieldBlocking = this.shieldBlocking;
        result.containerId = this.containerId;
        result.flagB = this.flagB;
        result.sneakInput = this.sneakInput;
        result.sneakKey = this.sneakKey;
        result.jumpTicks = this.jumpTicks;
        result.inputFlags = this.inputFlags;
        result.phase = this.phase;
        result.yaw = this.yaw;
        result.prevYaw = this.prevYaw;
        result.dirty = this.dirty;
        result.awaiting = this.awaiting;
        result.pendingTicks = this.pendingTicks;
        result.layer = this.layer;
        result.spectating = this.spectating;
        return result;
    }

    @Override
    @Generated
    public boolean equals(Object obj) {

        if (obj == this) {
            if (constantInt18() == 0) {
                while (true) {
                    if (constantInt10() == 0) return true;
                }
            }
            return true;
        }
        if (!(obj instanceof PlayerData other)) return false;
        if (this.ticksSinceTeleport != other.ticksSinceTeleport) return false;
        if (this.allowFlight != other.allowFlight) return false;
        if (this.invulnerable != other.invulnerable) return false;
        if (this.invulnerable2 != other.invulnerable2) return false;
        if (this.foodLevel != other.foodLevel) return false;
        if (this.onGround != other.onGround) return false;
        if (this.sprinting != other.sprinting) {
            if (constantInt10() == 0) {
                while (true) {
                    if (constantInt17() == 0) return false;
                }
            }
            return false;
        }
        if (this.attackPhase != other.attackPhase) return false;
        if (this.hitPhase != other.hitPhase) return false;
        if (this.sprintTicks != other.sprintTicks) return false;
        if (this.hitQueued != other.hitQueued) return false;
        if (this.gliding != other.gliding) return false;
        if (this.hitCount != other.hitCount) return false;
        if (this.experienceLevel != other.experienceLevel) return false;
        if (Float.compare(this.speed, other.speed) != 0) return false;
        if (Float.compare(this.fallDistance, other.fallDistance) != 0) return false;
        if (this.blockTicks != other.blockTicks) return false;
        if (this.hidden != other.hidden) return false;
        if (this.canFly != other.canFly) return false;
        if (this.active != other.active) return false;
        if (this.airTicks != other.airTicks) return false;
        if (this.health != other.health) return false;
        if (this.absorption != other.absorption) return false;
        if (this.fallDistance2 != other.fallDistance2) return false;
        if (Float.compare(this.elapsed, other.elapsed) != 0) return false;
        if (Float.compare(this.deadline, other.deadline) != 0) return false;
        if (this.cooldown != other.cooldown) return false;
        if (this.hasFlagged != other.hasFlagged) return false;
        if (this.fireImmune != other.fireImmune) return false;
        if (this.flying != other.flying) return false;
        if (this.alertSent != other.alertSent) return false;
        if (this.glide != other.glide) {
            if (constantInt17() == 0) {
                while (true) {
                    if (constantInt19() == 0) return false;
                }
            }
            return false;
        }
        if (this.airSupply != other.airSupply) return false;
        if (this.breakCount != other.breakCount) return false;
        if (this.jumpCooldown != other.jumpCooldown) return false;
        if (this.fireTicks != other.fireTicks) return false;
        if (this.dead != other.dead) return false;
        if (this.foodTickTimer != other.foodTickTimer) return false;
        if (this.heldSlot != other.heldSlot) return false;
        if (this.shieldBlocking != other.shieldBlocking) return false;
        if (this.containerId != other.containerId) return false;
        if (this.flagB != other.flagB) return false;
        if (this.uuid == null) {
            if (other.uuid != null) {
                while (true) {
                    if (constantInt19() == 0) break;
                }
                return false;
            }
        } else if (!this.uuid.equals(other.uuid)) {
            if (constantInt19() != 0) return false;
            while (true) {
                if (constantInt19() == 0) break;
            }
            return false;
        }
        if (!(this.name == null ? other.name == null : this.name.equals(other.name))) return false;
        if (!(this.gameMode == null ? other.gameMode == null : this.gameMode.equals(other.gameMode))) return false;
        if (!(this.combatState == null ? other.combatState == null : this.combatState.equals(other.combatState))) return false;
        if (!(this.actionState == null ? other.actionState == null : this.actionState.equals(other.actionState))) return false;
        if (!(this.effects == null ? other.effects == null : this.effects.equals(other.effects))) return false;
        if (!(this.tracker == null ? other.tracker == null : this.tracker.equals(other.tracker))) return false;
        if (!(this.chatSettings == null ? other.chatSettings == null : this.chatSettings.equals(other.chatSettings))) return false;
        if (!(this.lastDamage == null ? other.lastDamage == null : this.lastDamage.equals(other.lastDamage))) return false;
        if (!(this.activeEffects == null ? other.activeEffects == null : this.activeEffects.equals(other.activeEffects))) return false;
        if (this.bitsA == null) {
            if (other.bitsA != null) {
                while (true) {
                    if (constantInt18() == 0) break;
                }
                return false;
            }
        } else if (!this.bitsA.equals(other.bitsA)) {
            if (constantInt10() != 0) return false;
            while (true) {
                if (constantInt18() == 0) break;
            }
            return false;
        }
        if (this.bitsB == null) {
            if (constantInt18() == 0) {
                while (true) {
                    if (constantInt17() == 0) break;
                }
            }
            if (other.bitsB != null) return false;
        } else if (!this.bitsB.equals(other.bitsB)) return false;
        if (!(this.attributes == null ? other.attributes == null : this.attributes.equals(other.attributes))) return false;
        if (!(this.lastPacket == null ? other.lastPacket == null : this.lastPacket.equals(other.lastPacket))) return false;
        if (!(this.attributeMap == null ? other.attributeMap == null : this.attributeMap.equals(other.attributeMap))) return false;
        if (!(this.blockState == null ? other.blockState == null : this.blockState.equals(other.blockState))) return false;
        if (!(this.abilities == null ? other.abilities == null : this.abilities.equals(other.abilities))) return false;
        if (!(this.heldItem == null ? other.heldItem == null : this.heldItem.equals(other.heldItem))) return false;
        return this.vehicle == null ? other.vehicle == null : this.vehicle.equals(other.vehicle);
    }

    @Override
    @Generated
    public int hashCode() {
        constantInt80();
        int result = constantInt81() + this.ticksSinceTeleport;
        result = result * constantInt82();
        if (this.allowFlight) {
            if (constantInt19() == 0) {
                while (true) {
                    if (constantInt10() == 0) break;
                }
            }
            result += constantInt83();
        } else {
            result += constantInt84();
        }
        result = result * constantInt80() + (this.invulnerable ? constantInt85() : constantInt86());
        result = result * constantInt87() + (this.invulnerable2 ? constantInt88() : constantInt86());
        result = result * constantInt82() + this.foodLevel;
        result = result * constantInt87() + (this.onGround ? constantInt83() : constantInt89());
        result = result * constantInt87() + (this.sprinting ? constantInt90() : constantInt84());
        result = result * constantInt87() + this.attackPhase;
        result = result * constantInt80() + this.hitPhase;
        result = result * constantInt81() + this.sprintTicks;
        result = result * constantInt82() + (this.hitQueued ? constantInt83() : constantInt86());
        result = result * constantInt80() + (this.gliding ? constantInt90() : constantInt86());
        result = result * constantInt87() + this.hitCount;
        result = result * constantInt80() + this.experienceLevel;
        result = result * constantInt81() + Float.floatToIntBits(this.speed);
        result = result * constantInt82() + Float.floatToIntBits(this.fallDistance);
        result = result * constantInt87() + this.blockTicks;
        result = result * constantInt80();
        if (this.hidden) {
            if (constantInt10() == 0) {
                while (true) {
                    if (constantInt19() == 0) break;
                }
            }
            result += constantInt85();
        } else {
            result += constantInt84();
        }
        result = result * constantInt81() + (this.canFly ? constantInt90() : constantInt84());
        result = result * constantInt82() + (this.active ? constantInt88() : constantInt89());
        result = result * constantInt81() + this.airTicks;
        result = result * constantInt82() + this.health;
        result = result * constantInt87() + this.absorption;
        result = result * constantInt80() + this.fallDistance2;
        result = result * constantInt81() + Float.floatToIntBits(this.elapsed);
        result = result * constantInt82() + Float.floatToIntBits(this.deadline);
        result = result * constantInt87() + this.cooldown;
        result = result * constantInt80() + (this.hasFlagged ? constantInt85() : constantInt91());
        result = result * constantInt80() + (this.fireImmune ? constantInt90() : constantInt89());
        result = result * constantInt87() + (this.flying ? constantInt88() : constantInt86());
        result = result * constantInt80() + (this.alertSent ? constantInt85() : constantInt84());
        result = result * constantInt87() + (this.glide ? constantInt88() : constantInt91());
        result = result * constantInt81() + this.airSupply;
        result = result * constantInt82() + this.breakCount;
        result = result * constantInt87() + this.jumpCooldown;
        result = result * constantInt80() + this.fireTicks;
        result = result * constantInt81() + (this.dead ? constantInt88() : constantInt84());
        result = result * constantInt87() + this.foodTickTimer;
        result = result * constantInt80() + this.heldSlot;
        result = result * constantInt81() + (this.shieldBlocking ? constantInt85() : constantInt91());
        result = result * constantInt82() + this.containerId;
        result = result * constantInt87();
        if (this.flagB) {
            if (constantInt18() == 0) {
                while (true) {
                    if (constantInt10() == 0) break;
                }
            }
            result += constantInt83();
        } else {
            result += constantInt89();
        }
        result = result * constantInt82();
        int uuidHash;
        if (this.uuid == null) {
            uuidHash = constantInt92();
            while (true) {
                if (constantInt17() == 0) break;
            }
        } else {
            uuidHash = this.uuid.hashCode();
            if (constantInt10() == 0) {
                while (true) {
                    if (constantInt17() == 0) break;
                }
            }
        }
        result += uuidHash;
        result = result * constantInt87() + (this.name == null ? constantInt92() : this.name.hashCode());
        result = result * constantInt80() + (this.gameMode == null ? constantInt93() : this.gameMode.hashCode());
        result = result * constantInt81() + (this.combatState == null ? constantInt92() : this.combatState.hashCode());
        result = result * constantInt81() + (this.actionState == null ? constantInt92() : this.actionState.hashCode());
        result = result * constantInt80() + (this.effects == null ? constantInt93() : this.effects.hashCode());
        result = result * constantInt87() + (this.tracker == null ? constantInt92() : this.tracker.hashCode());
        result = result * constantInt87() + (this.chatSettings == null ? constantInt94() : this.chatSettings.hashCode());
        result = result * constantInt81() + (this.lastDamage == null ? constantInt95() : this.lastDamage.hashCode());
        result = result * constantInt82() + (this.activeEffects == null ? constantInt94() : this.activeEffects.hashCode());
        result = result * constantInt80() + (this.bitsA == null ? constantInt94() : this.bitsA.hashCode());
        result = result * constantInt81() + (this.bitsB == null ? constantInt94() : this.bitsB.hashCode());
        result = result * constantInt87() + (this.attributes == null ? constantInt92() : this.attributes.hashCode());
        result = result * constantInt80() + (this.lastPacket == null ? constantInt92() : this.lastPacket.hashCode());
        result = result * constantInt80() + (this.attributeMap == null ? constantInt94() : this.attributeMap.hashCode());
        result = result * constantInt87() + (this.blockState == null ? constantInt95() : this.blockState.hashCode());
        result = result * constantInt87();
        if (this.abilities == null) {
            if (constantInt18() == 0) {
                while (true) {
                    if (constantInt18() == 0) break;
                }
            }
            result += constantInt95();
        } else {
            result += this.abilities.hashCode();
        }
        result = result * constantInt81();
        if (this.heldItem == null) {
            result += constantInt92();
            while (true) {
                if (constantInt10() == 0) break;
            }
        } else {
            result += this.heldItem.hashCode();
            if (constantInt17() == 0) {
                while (true) {
                    if (constantInt10() == 0) break;
                }
            }
        }

        return result * constantInt82() + (this.vehicle == null ? constantInt93() : this.vehicle.hashCode());
    }

    // Each accessor resolves its constant through the bootstrap once and caches it in its link cell.
    private static int constantInt0() {
        LinkCell linked = LinkCell.cells.get(0);
        if (linked == null) {
            try {
                linked = LinkCell.keep(0,
                        LinkCell.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, -5209950149047724704L,
                        2056584972), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(0, null, error);
            }
        }
        return (int) linked.get();
    }

    // Handle to the static bootstrap method that produces the constants.
    private static MethodHandle bootstrapHandle() {
        LinkCell linked = LinkCell.cells.get(1);
        if (linked == null) {
            try {
                linked = LinkCell.keep(1, MethodHandles.lookup().findStatic(ConstantBootstrap.class, "a", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = LinkCell.keep(1, null, LinkCell.failure(error));
            } catch (LinkageError error) {
                linked = LinkCell.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static int constantInt1() {
        LinkCell linked = LinkCell.cells.get(2);
        if (linked == null) {
            try {
                linked = LinkCell.keep(2,
                        LinkCell.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class, -4025459366500427933L,
                        -423979124), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(2, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int constantInt2() {
        LinkCell linked = LinkCell.cells.get(3);
        if (linked == null) {
            try {
                linked = LinkCell.keep(3,
                        LinkCell.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class, -7877961190411069273L,
                        955628369), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(3, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int constantInt3() {
        LinkCell linked = LinkCell.cells.get(4);
        if (linked == null) {
            try {
                linked = LinkCell.keep(4,
                        LinkCell.constant(bootstrapHandle(), MethodHandles.lookup(), "d", int.class, 8161475215725980163L,
                        716588809), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(4, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int constantInt4() {
        LinkCell linked = LinkCell.cells.get(5);
        if (linked == null) {
            try {
                linked = LinkCell.keep(5,
                        LinkCell.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, -2669363619121201816L,
                        -1066455069), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(5, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int constantInt5() {
        LinkCell linked = LinkCell.cells.get(6);
        if (linked == null) {
            try {
                linked = LinkCell.keep(6,
                        LinkCell.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class, -4438301787911562934L,
                        309390027), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(6, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int constantInt6() {
        LinkCell linked = LinkCell.cells.get(7);
        if (linked == null) {
            try {
                linked = LinkCell.keep(7,
                        LinkCell.constant(bootstrapHandle(), MethodHandles.lookup(), "d", int.class, 6187699111898978692L,
                        -1644235234), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(7, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int constantInt7() {
        LinkCell linked = LinkCell.cells.get(8);
        if (linked == null) {
            try {
                linked = LinkCell.keep(8,
                        LinkCell.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class, -118605957908781022L,
                        -1907237398), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(8, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int constantInt8() {
        LinkCell linked = LinkCell.cells.get(9);
        if (linked == null) {
            try {
                linked = LinkCell.keep(9,
                        LinkCell.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class, 3394799793734801216L,
                        -1466173401), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(9, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int constantInt9() {
        LinkCell linked = LinkCell.cells.get(10);
        if (linked == null) {
            try {
                linked = LinkCell.keep(10,
                        LinkCell.constant(bootstrapHandle(), MethodHandles.lookup(), "d", int.class, 37102786693439592L,
                        -1670376007), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(10, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int constantInt10() {
        LinkCell linked = LinkCell.cells.get(11);
        if (linked == null) {
            try {
                linked = LinkCell.keep(11,
                        LinkCell.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, 3764609222890759593L,
                        -1124921293), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(11, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int constantInt11() {
        LinkCell linked = LinkCell.cells.get(12);
        if (linked == null) {
            try {
                linked = LinkCell.keep(12,
                        LinkCell.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, -5071692986718206428L,
                        -36429622), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(12, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int constantInt12() {
        LinkCell linked = LinkCell.cells.get(13);
        if (linked == null) {
            try {
                linked = LinkCell.keep(13,
                        LinkCell.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class, -256437479854207138L,
                        349540605), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(13, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int constantInt13() {
        LinkCell linked = LinkCell.cells.get(14);
        if (linked == null) {
            try {
                linked = LinkCell.keep(14,
                        LinkCell.constant(bootstrapHandle(), MethodHandles.lookup(), "d", int.class, 5395920610892318260L,
                        -1073764338), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(14, null, error);
            }
        }
        return (int) linked.get();
    }

    // Each constant is resolved once through its bootstrap handle and cached in its cell;
    // a linkage failure is cached in the same cell instead.
    private static float constantFloat14() {
        LinkCell linked = LinkCell.cells.get(15);
        if (linked == null) {
            try {
                linked = LinkCell.keep(15,
                        LinkCell.constant(constantHandle(), MethodHandles.lookup(), "", float.class, 4596188733666270437L,
                        -61530870), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(15, null, error);
            }
        }
        return (float) linked.get();
    }

    private static float constantFloat15() {
        LinkCell linked = LinkCell.cells.get(16);
        if (linked == null) {
            try {
                linked = LinkCell.keep(16,
                        LinkCell.constant(constantHandle(), MethodHandles.lookup(), "", float.class, -603862277376321188L,
                        906204395), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(16, null, error);
            }
        }
        return (float) linked.get();
    }

    private static float constantFloat16() {
        LinkCell linked = LinkCell.cells.get(17);
        if (linked == null) {
            try {
                linked = LinkCell.keep(17,
                        LinkCell.constant(constantHandle(), MethodHandles.lookup(), "", float.class, 8363850718176737839L,
                        550468607), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(17, null, error);
            }
        }
        return (float) linked.get();
    }

    private static int constantInt17() {
        LinkCell linked = LinkCell.cells.get(18);
        if (linked == null) {
            try {
                linked = LinkCell.keep(18,
                        LinkCell.constant(constantHandle(), MethodHandles.lookup(), "", int.class, -693444916570044925L,
                        -1139485127), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(18, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int constantInt18() {
        LinkCell linked = LinkCell.cells.get(19);
        if (linked == null) {
            try {
                linked = LinkCell.keep(19,
                        LinkCell.constant(constantHandle(), MethodHandles.lookup(), "", int.class, -7902784325334079951L,
                        -344921276), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(19, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int constantInt19() {
        LinkCell linked = LinkCell.cells.get(20);
        if (linked == null) {
            try {
                linked = LinkCell.keep(20,
                        LinkCell.constant(constantHandle(), MethodHandles.lookup(), "", int.class, 8317628133613754683L,
                        -363311676), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(20, null, error);
            }
        }
        return (int) linked.get();
    }

    private static float fetchFloat21() {
        LinkCell linked = LinkCell.cells.get(21);
        if (linked == null) {
            try {
                linked = LinkCell.keep(21,
                        LinkCell.constant(constantHandle(), MethodHandles.lookup(), "", float.class, -225073630559162459L,
                        -183666038), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(21, null, error);
            }
        }
        return (float) linked.get();
    }

    private static int fetchInt22() {
        LinkCell linked = LinkCell.cells.get(22);
        if (linked == null) {
            try {
                linked = LinkCell.keep(22,
                        LinkCell.constant(constantHandle(), MethodHandles.lookup(), "", int.class, -7334070816133494272L,
                        1694240609), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(22, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int fetchInt23() {
        LinkCell linked = LinkCell.cells.get(23);
        if (linked == null) {
            try {
                linked = LinkCell.keep(23,
                        LinkCell.constant(constantHandle(), MethodHandles.lookup(), "", int.class, -2363532620796903224L,
                        -1330614783), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(23, null, error);
            }
        }
        return (int) linked.get();
    }

    private static String fetchString24() {
        LinkCell linked = LinkCell.cells.get(24);
        if (linked == null) {
            try {
                linked = LinkCell.keep(24,
                        LinkCell.constant(decoderHandle(), MethodHandles.lookup(), "", String.class,
                        "", 57128407), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(24, null, error);
            }
        }
        return (String) linked.get();
    }

    // Looks up the string bootstrap method once and caches it, or the failure, in cell 25.
    private static MethodHandle decoderHandle() {
        LinkCell linked = LinkCell.cells.get(25);
        if (linked == null) {
            try {
                linked = LinkCell.keep(25, MethodHandles.lookup().findStatic(ConstantDecoder.class, "a", decoderType()), null);
            } catch (ReflectiveOperationException error) {
                linked = LinkCell.keep(25, null, LinkCell.failure(error));
            } catch (LinkageError error) {
                linked = LinkCell.keep(25, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType decoderType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, String.class, int.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static int fetchInt26() {
        LinkCell linked = LinkCell.cells.get(26);
        if (linked == null) {
            try {
                linked = LinkCell.keep(26,
                        LinkCell.constant(constantHandle(), MethodHandles.lookup(), "", int.class, -2952866424711651558L,
                        -1688668138), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(26, null, error);
            }
        }
        return (int) linked.get();
    }

    private static String fetchString27() {
        LinkCell linked = LinkCell.cells.get(27);
        if (linked == null) {
            try {
                linked = LinkCell.keep(27,
                        LinkCell.constant(decoderHandle(), MethodHandles.lookup(), "", String.class,
                        "", -650303273),
                        null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(27, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String fetchString28() {
        LinkCell linked = LinkCell.cells.get(28);
        if (linked == null) {
            try {
                linked = LinkCell.keep(28,
                        LinkCell.constant(decoderHandle(), MethodHandles.lookup(), "", String.class,
                        "",
                        -244558997), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(28, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String fetchString29() {
        LinkCell linked = LinkCell.cells.get(29);
        if (linked == null) {
            try {
                linked = LinkCell.keep(29,
                        LinkCell.constant(decoderHandle(), MethodHandles.lookup(), "", String.class,
                        "",
                        -1486916889), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(29, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String fetchString30() {
        LinkCell linked = LinkCell.cells.get(30);
        if (linked == null) {
            try {
                linked = LinkCell.keep(30,
                        LinkCell.constant(decoderHandle(), MethodHandles.lookup(), "", String.class,
                        "",
                        685785901), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(30, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String fetchString31() {
        LinkCell linked = LinkCell.cells.get(31);
        if (linked == null) {
            try {
                linked = LinkCell.keep(31,
                        LinkCell.constant(decoderHandle(), MethodHandles.lookup(), "", String.class,
                        "",
                        -679441592), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(31, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String fetchString32() {
        LinkCell linked = LinkCell.cells.get(32);
        if (linked == null) {
            try {
                linked = LinkCell.keep(32,
                        LinkCell.constant(decoderHandle(), MethodHandles.lookup(), "", String.class,
                        "",
                        -685280104), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(32, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String fetchString33() {
        LinkCell linked = LinkCell.cells.get(33);
        if (linked == null) {
            try {
                linked = LinkCell.keep(33,
                        LinkCell.constant(decoderHandle(), MethodHandles.lookup(), "", String.class,
                        "", -1624721626), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(33, null, error);
            }
        }
        return (String) linked.get();
    }

    private static int fetchInt34() {
        LinkCell linked = LinkCell.cells.get(34);
        if (linked == null) {
            try {
                linked = LinkCell.keep(34,
                        LinkCell.constant(constantHandle(), MethodHandles.lookup(), "", int.class, 7947662908642786767L,
                        134601820), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(34, null, error);
            }
        }
        return (int) linked.get();
    }

    private static String fetchString35() {
        LinkCell linked = LinkCell.cells.get(35);
        if (linked == null) {
            try {
                linked = LinkCell.keep(35,
                        LinkCell.constant(decoderHandle(), MethodHandles.lookup(), "", String.class,
                        "",
                        -3040841), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(35, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String fetchString36() {
        LinkCell linked = LinkCell.cells.get(36);
        if (linked == null) {
            try {
                linked = LinkCell.keep(36,
                        LinkCell.constant(decoderHandle(), MethodHandles.lookup(), "", String.class,
                        "",
                        322194503), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(36, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String fetchString37() {
        LinkCell linked = LinkCell.cells.get(37);
        if (linked == null) {
            try {
                linked = LinkCell.keep(37,
                        LinkCell.constant(decoderHandle(), MethodHandles.lookup(), "", String.class,
                        "", 874416599),
                        null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(37, null, error);
            }
        }
        return (String) linked.get();
    }

    private static float fetchFloat38() {
        LinkCell linked = LinkCell.cells.get(38);
        if (linked == null) {
            try {
                linked = LinkCell.keep(38,
                        LinkCell.constant(constantHandle(), MethodHandles.lookup(), "", float.class, -3225963424988303779L,
                        -1124921293), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(38, null, error);
            }
        }
        return (float) linked.get();
    }

    private static int fetchInt39() {
        LinkCell linked = LinkCell.cells.get(39);
        if (linked == null) {
            try {
                linked = LinkCell.keep(39,
                        LinkCell.constant(constantHandle(), MethodHandles.lookup(), "", int.class, 2758033409786545925L,
                        -1854396251), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(39, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int fetchInt40() {
        LinkCell linked = LinkCell.cells.get(40);
        if (linked == null) {
            try {
                linked = LinkCell.keep(40,
                        LinkCell.constant(constantHandle(), MethodHandles.lookup(), "", int.class, -5848983951246779384L,
                        -716594195), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(40, null, error);
            }
        }
        return (int) linked.get();
    }

    private static String fetchString41() {
        LinkCell linked = LinkCell.cells.get(41);
        if (linked == null) {
            try {
                linked = LinkCell.keep(41,
                        LinkCell.constant(decoderHandle(), MethodHandles.lookup(), "", String.class,
                        "",
                        -1350788895), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(41, null, error);
            }
        }
        return (String) linked.get();
    }

    private static float fetchFloat42() {
        LinkCell linked = LinkCell.cells.get(42);
        if (linked == null) {
            try {
                linked = LinkCell.keep(42,
                        LinkCell.constant(constantHandle(), MethodHandles.lookup(), "", float.class, 7026527378502462464L,
                        578843028), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(42, null, error);
            }
        }
        return (float) linked.get();
    }

    private static String fetchString43() {
        LinkCell linked = LinkCell.cells.get(43);
        if (linked == null) {
            try {
                linked = LinkCell.keep(43,
                        LinkCell.constant(decoderHandle(), MethodHandles.lookup(), "", String.class,
                        "",
                        1075892920), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(43, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String fetchString44() {
        LinkCell linked = LinkCell.cells.get(44);
        if (linked == null) {
            try {
                linked = LinkCell.keep(44,
                        LinkCell.constant(decoderHandle(), MethodHandles.lookup(), "", String.class,
                        "",
                        971219033), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(44, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String fetchString45() {
        LinkCell linked = LinkCell.cells.get(45);
        if (linked == null) {
            try {
                linked = LinkCell.keep(45,
                        LinkCell.constant(decoderHandle(), MethodHandles.lookup(), "", String.class,
                        "",
                        138518134), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(45, null, error);
            }
        }
        return (String) linked.get();
    }

    private static float fetchFloat46() {
        LinkCell linked = LinkCell.cells.get(46);
        if (linked == null) {
            try {
                linked = LinkCell.keep(46,
                        LinkCell.constant(constantHandle(), MethodHandles.lookup(), "", float.class, -8827825944982713163L,
                        -207654900), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(46, null, error);
            }
        }
        return (float) linked.get();
    }

    private static int fetchInt47() {
        LinkCell linked = LinkCell.cells.get(47);
        if (linked == null) {
            try {
                linked = LinkCell.keep(47,
                        LinkCell.constant(constantHandle(), MethodHandles.lookup(), "", int.class, 6044806339660675731L,
                        -1939098817), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(47, null, error);
            }
        }
        return (int) linked.get();
    }

    private static float fetchFloat48() {
        LinkCell linked = LinkCell.cells.get(48);
        if (linked == null) {
            try {
                linked = LinkCell.keep(48,
                        LinkCell.constant(constantHandle(), MethodHandles.lookup(), "", float.class, -2418882522710189752L,
                        -10625376), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(48, null, error);
            }
        }
        return (float) linked.get();
    }

    private static float fetchFloat49() {
        LinkCell linked = LinkCell.cells.get(49);
        if (linked == null) {
            try {
                linked = LinkCell.keep(49,
                        LinkCell.constant(constantHandle(), MethodHandles.lookup(), "", float.class, 1689019571178179906L,
                        477368259), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(49, null, error);
            }
        }
        return (float) linked.get();
    }

    private static float fetchFloat50() {
        LinkCell linked = LinkCell.cells.get(50);
        if (linked == null) {
            try {
                linked = LinkCell.keep(50,
                        LinkCell.constant(constantHandle(), MethodHandles.lookup(), "", float.class, -6806534063388495867L,
                        -281953519), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(50, null, error);
            }
        }
        return (float) linked.get();
    }

    private static float fetchFloat51() {
        LinkCell linked = LinkCell.cells.get(51);
        if (linked == null) {
            try {
                linked = LinkCell.keep(51,
                        LinkCell.constant(constantHandle(), MethodHandles.lookup(), "", float.class, 5476579887849537601L,
                        863492504), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(51, null, error);
            }
        }
        return (float) linked.get();
    }

    private static float fetchFloat52() {
        LinkCell linked = LinkCell.cells.get(52);
        if (linked == null) {
            try {
                linked = LinkCell.keep(52,
                        LinkCell.constant(constantHandle(), MethodHandles.lookup(), "", float.class, 8264661189259481544L,
                        131139076), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(52, null, error);
            }
        }
        return (float) linked.get();
    }

    private static float fetchFloat53() {
        LinkCell linked = LinkCell.cells.get(53);
        if (linked == null) {
            try {
                linked = LinkCell.keep(53,
                        LinkCell.constant(constantHandle(), MethodHandles.lookup(), "", float.class, -4809146920151599710L,
                        990195162), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(53, null, error);
            }
        }
        return (float) linked.get();
    }

    private static int fetchInt54() {
        LinkCell linked = LinkCell.cells.get(54);
        if (linked == null) {
            try {
                linked = LinkCell.keep(54,
                        LinkCell.constant(constantHandle(), MethodHandles.lookup(), "", int.class, -4912900594946404803L,
                        -297110473), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(54, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int fetchInt55() {
        LinkCell linked = LinkCell.cells.get(55);
        if (linked == null) {
            try {
                linked = LinkCell.keep(55,
                        LinkCell.constant(constantHandle(), MethodHandles.lookup(), "", int.class, -4848333879833165221L,
                        114667430), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(55, null, error);
            }
        }
        return (int) linked.get();
    }

    private static String fetchString56() {
        LinkCell linked = LinkCell.cells.get(56);
        if (linked == null) {
            try {
                linked = LinkCell.keep(56,
                        LinkCell.constant(decoderHandle(), MethodHandles.lookup(), "", String.class,
                        "",
                        562309035), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(56, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String fetchString57() {
        LinkCell linked = LinkCell.cells.get(57);
        if (linked == null) {
            try {
                linked = LinkCell.keep(57,
                        LinkCell.constant(decoderHandle(), MethodHandles.lookup(), "", String.class,
                        "",
                        1627877732), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(57, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String fetchString58() {
        LinkCell linked = LinkCell.cells.get(58);
        if (linked == null) {
            try {
                linked = LinkCell.keep(58,
                        LinkCell.constant(decoderHandle(), MethodHandles.lookup(), "", String.class,
                        "", -992883715),
                        null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(58, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String stringConstant59() {
        LinkCell linked = LinkCell.cells.get(59);
        if (linked == null) {
            try {
                linked = LinkCell.keep(59, LinkCell.constant(stringConstantBootstrap(), MethodHandles.lookup(), "", String.class, "", -635449199), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(59, null, error);
            }
        }
        return (String) linked.get();
    }

    private static int intConstant60() {
        LinkCell linked = LinkCell.cells.get(60);
        if (linked == null) {
            try {
                linked = LinkCell.keep(60, LinkCell.constant(intConstantBootstrap(), MethodHandles.lookup(), "", int.class, 5604578783444712521L, 989748194), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(60, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int intConstant61() {
        LinkCell linked = LinkCell.cells.get(61);
        if (linked == null) {
            try {
                linked = LinkCell.keep(61, LinkCell.constant(intConstantBootstrap(), MethodHandles.lookup(), "", int.class, -8391200730732647141L, -124209613), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(61, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int intConstant62() {
        LinkCell linked = LinkCell.cells.get(62);
        if (linked == null) {
            try {
                linked = LinkCell.keep(62, LinkCell.constant(intConstantBootstrap(), MethodHandles.lookup(), "", int.class, -2750553263594874682L, -1206029993), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(62, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int intConstant63() {
        LinkCell linked = LinkCell.cells.get(63);
        if (linked == null) {
            try {
                linked = LinkCell.keep(63, LinkCell.constant(intConstantBootstrap(), MethodHandles.lookup(), "", int.class, 4688969909768915640L, 890241355), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(63, null, error);
            }
        }
        return (int) linked.get();
    }

    private static String stringConstant64() {
        LinkCell linked = LinkCell.cells.get(64);
        if (linked == null) {
            try {
                linked = LinkCell.keep(64, LinkCell.constant(stringConstantBootstrap(), MethodHandles.lookup(), "", String.class, "", -793564715), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(64, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String stringConstant65() {
        LinkCell linked = LinkCell.cells.get(65);
        if (linked == null) {
            try {
                linked = LinkCell.keep(65, LinkCell.constant(stringConstantBootstrap(), MethodHandles.lookup(), "", String.class, "", 1249792412), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(65, null, error);
            }
        }
        return (String) linked.get();
    }

    private static int intConstant66() {
        LinkCell linked = LinkCell.cells.get(66);
        if (linked == null) {
            try {
                linked = LinkCell.keep(66, LinkCell.constant(intConstantBootstrap(), MethodHandles.lookup(), "", int.class, 4157804631953458937L, -1252244233), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(66, null, error);
            }
        }
        return (int) linked.get();
    }

    private static String stringConstant67() {
        LinkCell linked = LinkCell.cells.get(67);
        if (linked == null) {
            try {
                linked = LinkCell.keep(67, LinkCell.constant(stringConstantBootstrap(), MethodHandles.lookup(), "", String.class, "", -164663410), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(67, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String stringConstant68() {
        LinkCell linked = LinkCell.cells.get(68);
        if (linked == null) {
            try {
                linked = LinkCell.keep(68, LinkCell.constant(stringConstantBootstrap(), MethodHandles.lookup(), "", String.class, "", -482776957), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(68, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String stringConstant69() {
        LinkCell linked = LinkCell.cells.get(69);
        if (linked == null) {
            try {
                linked = LinkCell.keep(69, LinkCell.constant(stringConstantBootstrap(), MethodHandles.lookup(), "", String.class, "", -1472536232), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(69, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String stringConstant70() {
        LinkCell linked = LinkCell.cells.get(70);
        if (linked == null) {
            try {
                linked = LinkCell.keep(70, LinkCell.constant(stringConstantBootstrap(), MethodHandles.lookup(), "", String.class, "", -1468713775), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(70, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String stringConstant71() {
        LinkCell linked = LinkCell.cells.get(71);
        if (linked == null) {
            try {
                linked = LinkCell.keep(71, LinkCell.constant(stringConstantBootstrap(), MethodHandles.lookup(), "", String.class, "", 1548817367), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(71, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String stringConstant72() {
        LinkCell linked = LinkCell.cells.get(72);
        if (linked == null) {
            try {
                linked = LinkCell.keep(72, LinkCell.constant(stringConstantBootstrap(), MethodHandles.lookup(), "", String.class, "", 219345394), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(72, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String stringConstant73() {
        LinkCell linked = LinkCell.cells.get(73);
        if (linked == null) {
            try {
                linked = LinkCell.keep(73, LinkCell.constant(stringConstantBootstrap(), MethodHandles.lookup(), "", String.class, "", 1016694208), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(73, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String stringConstant74() {
        LinkCell linked = LinkCell.cells.get(74);
        if (linked == null) {
            try {
                linked = LinkCell.keep(74, LinkCell.constant(stringConstantBootstrap(), MethodHandles.lookup(), "", String.class, "", -1324260036), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(74, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String stringConstant75() {
        LinkCell linked = LinkCell.cells.get(75);
        if (linked == null) {
            try {
                linked = LinkCell.keep(75, LinkCell.constant(stringConstantBootstrap(), MethodHandles.lookup(), "", String.class, "", 1298398051), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(75, null, error);
            }
        }
        return (String) linked.get();
    }

    private static int intConstant76() {
        LinkCell linked = LinkCell.cells.get(76);
        if (linked == null) {
            try {
                linked = LinkCell.keep(76, LinkCell.constant(intConstantBootstrap(), MethodHandles.lookup(), "", int.class, -5102766106961279523L, -2025922366), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(76, null, error);
            }
        }
        return (int) linked.get();
    }

    private static String stringConstant77() {
        LinkCell linked = LinkCell.cells.get(77);
        if (linked == null) {
            try {
                linked = LinkCell.keep(77, LinkCell.constant(stringConstantBootstrap(), MethodHandles.lookup(), "", String.class, "", -268012104), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(77, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String stringConstant78() {
        LinkCell linked = LinkCell.cells.get(78);
        if (linked == null) {
            try {
                linked = LinkCell.keep(78, LinkCell.constant(stringConstantBootstrap(), MethodHandles.lookup(), "", String.class, "", 770978721), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(78, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String stringConstant79() {
        LinkCell linked = LinkCell.cells.get(79);
        if (linked == null) {
            try {
                linked = LinkCell.keep(79, LinkCell.constant(stringConstantBootstrap(), MethodHandles.lookup(), "", String.class, "", 952530764), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(79, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String stringConstant80() {
        LinkCell linked = LinkCell.cells.get(80);
        if (linked == null) {
            try {
                linked = LinkCell.keep(80, LinkCell.constant(stringConstantBootstrap(), MethodHandles.lookup(), "", String.class, "", -990205584), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(80, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String stringConstant81() {
        LinkCell linked = LinkCell.cells.get(81);
        if (linked == null) {
            try {
                linked = LinkCell.keep(81, LinkCell.constant(stringConstantBootstrap(), MethodHandles.lookup(), "", String.class, "", 1040470349), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(81, null, error);
            }
        }
        return (String) linked.get();
    }

    private static int constantInt80() {
        LinkCell linked = LinkCell.cells.get(82);
        if (linked == null) {
            try {
                linked = LinkCell.keep(82, LinkCell.constant(intConstantBootstrap(), MethodHandles.lookup(), "", int.class, 6447563102910914461L, -104417167), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(82, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int constantInt81() {
        LinkCell linked = LinkCell.cells.get(83);
        if (linked == null) {
            try {
                linked = LinkCell.keep(83, LinkCell.constant(intConstantBootstrap(), MethodHandles.lookup(), "", int.class, 1333773442240252615L, 618623771), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(83, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int constantInt82() {
        LinkCell linked = LinkCell.cells.get(84);
        if (linked == null) {
            try {
                linked = LinkCell.keep(84, LinkCell.constant(intConstantBootstrap(), MethodHandles.lookup(), "", int.class, -9027041495885475406L, 1166614873), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(84, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int constantInt83() {
        LinkCell linked = LinkCell.cells.get(85);
        if (linked == null) {
            try {
                linked = LinkCell.keep(85, LinkCell.constant(intConstantBootstrap(), MethodHandles.lookup(), "", int.class, -2182848898306921756L, 1868109954), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(85, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int constantInt84() {
        LinkCell linked = LinkCell.cells.get(86);
        if (linked == null) {
            try {
                linked = LinkCell.keep(86, LinkCell.constant(intConstantBootstrap(), MethodHandles.lookup(), "", int.class, 8428484906599693431L, 403687952), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(86, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int constantInt85() {
        LinkCell linked = LinkCell.cells.get(87);
        if (linked == null) {
            try {
                linked = LinkCell.keep(87, LinkCell.constant(intConstantBootstrap(), MethodHandles.lookup(), "", int.class, 7555139913280237332L, 1430778118), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(87, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int constantInt86() {
        LinkCell linked = LinkCell.cells.get(88);
        if (linked == null) {
            try {
                linked = LinkCell.keep(88, LinkCell.constant(intConstantBootstrap(), MethodHandles.lookup(), "", int.class, -4661031396187986077L, -930919491), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(88, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int constantInt87() {
        LinkCell linked = LinkCell.cells.get(89);
        if (linked == null) {
            try {
                linked = LinkCell.keep(89, LinkCell.constant(intConstantBootstrap(), MethodHandles.lookup(), "", int.class, 1135666842815001374L, 681746707), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(89, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int constantInt88() {
        LinkCell linked = LinkCell.cells.get(90);
        if (linked == null) {
            try {
                linked = LinkCell.keep(90, LinkCell.constant(intConstantBootstrap(), MethodHandles.lookup(), "", int.class, 7108923993147585613L, 2066910186), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(90, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int constantInt89() {
        LinkCell linked = LinkCell.cells.get(91);
        if (linked == null) {
            try {
                linked = LinkCell.keep(91, LinkCell.constant(intConstantBootstrap(), MethodHandles.lookup(), "", int.class, -1014097915542136530L, 1566710978), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(91, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int constantInt90() {
        LinkCell linked = LinkCell.cells.get(92);
        if (linked == null) {
            try {
                linked = LinkCell.keep(92, LinkCell.constant(intConstantBootstrap(), MethodHandles.lookup(), "", int.class, 2698650062813077269L, 1165661412), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(92, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int constantInt91() {
        LinkCell linked = LinkCell.cells.get(93);
        if (linked == null) {
            try {
                linked = LinkCell.keep(93, LinkCell.constant(intConstantBootstrap(), MethodHandles.lookup(), "", int.class, 611503544870493301L, -296641064), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(93, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int constantInt92() {
        LinkCell linked = LinkCell.cells.get(94);
        if (linked == null) {
            try {
                linked = LinkCell.keep(94, LinkCell.constant(intConstantBootstrap(), MethodHandles.lookup(), "", int.class, 5981077132883452569L, -1544352323), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(94, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int constantInt93() {
        LinkCell linked = LinkCell.cells.get(95);
        if (linked == null) {
            try {
                linked = LinkCell.keep(95, LinkCell.constant(intConstantBootstrap(), MethodHandles.lookup(), "", int.class, -3091714824714148598L, 1565992350), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(95, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int constantInt94() {
        LinkCell linked = LinkCell.cells.get(96);
        if (linked == null) {
            try {
                linked = LinkCell.keep(96, LinkCell.constant(intConstantBootstrap(), MethodHandles.lookup(), "", int.class, 2757095398736725638L, 1451101553), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(96, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int constantInt95() {
        LinkCell linked = LinkCell.cells.get(97);
        if (linked == null) {
            try {
                linked = LinkCell.keep(97, LinkCell.constant(intConstantBootstrap(), MethodHandles.lookup(), "", int.class, 6480872586662059288L, -1624766856), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(97, null, error);
            }
        }
        return (int) linked.get();
    }

    // No key is known for these cells, so each passes its name and no key; under the
    // stand-in they read zero like every hidden constant.
    private static int ackTicks() { return LinkCell.namedInt(98, "ackTicks"); }
    private static int airTicksLimit() { return LinkCell.namedInt(99, "airTicksLimit"); }
    private static String alertMessage() { return LinkCell.namedString(100, "alertMessage"); }
    private static int alertMessageIndex() { return LinkCell.namedInt(101, "alertMessageIndex"); }
    private static String aliveRespawnReason() { return LinkCell.namedString(102, "aliveRespawnReason"); }
    private static int animationMessageIndex() { return LinkCell.namedInt(103, "animationMessageIndex"); }
    private static int baseCount() { return LinkCell.namedInt(104, "baseCount"); }
    private static int blockLimit() { return LinkCell.namedInt(105, "blockLimit"); }
    private static int blockLimitValue() { return LinkCell.namedInt(106, "blockLimitValue"); }
    private static int blockedSlot() { return LinkCell.namedInt(107, "blockedSlot"); }
    private static String blockedSlotReason() { return LinkCell.namedString(108, "blockedSlotReason"); }
    private static String breakCountMessage() { return LinkCell.namedString(109, "breakCountMessage"); }
    private static int breakCountReset() { return LinkCell.namedInt(110, "breakCountReset"); }
    private static int burstLimit() { return LinkCell.namedInt(111, "burstLimit"); }
    private static String cloneOutsideCreativeReason() { return LinkCell.namedString(112, "cloneOutsideCreativeReason"); }
    private static String cloneWithoutItemReason() { return LinkCell.namedString(113, "cloneWithoutItemReason"); }
    private static float completeThreshold() { return LinkCell.namedFloat(114, "completeThreshold"); }
    private static int cooldownResetValue() { return LinkCell.namedInt(115, "cooldownResetValue"); }
    private static int deadHealth() { return LinkCell.namedInt(116, "deadHealth"); }
    private static String deadRespawnReason() { return LinkCell.namedString(117, "deadRespawnReason"); }
    private static float deadlineCap() { return LinkCell.namedFloat(118, "deadlineCap"); }
    private static float deadlineThreshold() { return LinkCell.namedFloat(119, "deadlineThreshold"); }
    private static int deathAnimationTicks() { return LinkCell.namedInt(120, "deathAnimationTicks"); }
    private static int deathHealthLimit() { return LinkCell.namedInt(121, "deathHealthLimit"); }
    private static int deathRespawnDelay() { return LinkCell.namedInt(122, "deathRespawnDelay"); }
    private static int defaultCounter() { return LinkCell.namedInt(123, "defaultCounter"); }
    private static float defaultDeadline() { return LinkCell.namedFloat(124, "defaultDeadline"); }
    private static int defaultLayerValue() { return LinkCell.namedInt(125, "defaultLayerValue"); }
    private static int defaultLimit() { return LinkCell.namedInt(126, "defaultLimit"); }
    private static float defaultSaturation() { return LinkCell.namedFloat(127, "defaultSaturation"); }
    private static float defaultSpeed() { return LinkCell.namedFloat(128, "defaultSpeed"); }
    private static int droppedMessageIndex() { return LinkCell.namedInt(129, "droppedMessageIndex"); }
    private static float fallThreshold() { return LinkCell.namedFloat(130, "fallThreshold"); }
    private static float fallbackDeadlineValue() { return LinkCell.namedFloat(131, "fallbackDeadlineValue"); }
    private static int finalDeathTick() { return LinkCell.namedInt(132, "finalDeathTick"); }
    private static int fireCooldown() { return LinkCell.namedInt(133, "fireCooldown"); }
    private static int fireTicksMarker() { return LinkCell.namedInt(134, "fireTicksMarker"); }
    private static String fireTicksMessage() { return LinkCell.namedString(135, "fireTicksMessage"); }
    private static int fireTicksPending() { return LinkCell.namedInt(136, "fireTicksPending"); }
    private static String firstStageMessage() { return LinkCell.namedString(137, "firstStageMessage"); }
    private static int flowCheck() { return LinkCell.namedInt(138, "flowCheck"); }
    private static int flowGate() { return LinkCell.namedInt(139, "flowGate"); }
    private static int flowGuard() { return LinkCell.namedInt(140, "flowGuard"); }
    private static int flowLatch() { return LinkCell.namedInt(141, "flowLatch"); }
    private static int frameMessageIndex() { return LinkCell.namedInt(142, "frameMessageIndex"); }
    private static String gameModeTooEarlyReason() { return LinkCell.namedString(143, "gameModeTooEarlyReason"); }
    private static int graceTicks() { return LinkCell.namedInt(144, "graceTicks"); }
    private static String groundSwimMessage() { return LinkCell.namedString(145, "groundSwimMessage"); }
    private static int holdTicks() { return LinkCell.namedInt(146, "holdTicks"); }
    private static int inactiveValue() { return LinkCell.namedInt(147, "inactiveValue"); }
    private static float initialFallDistance() { return LinkCell.namedFloat(148, "initialFallDistance"); }
    private static int initialTeleportTicks() { return LinkCell.namedInt(149, "initialTeleportTicks"); }
    private static int initialTicks() { return LinkCell.namedInt(150, "initialTicks"); }
    private static String invalidClickReason() { return LinkCell.namedString(151, "invalidClickReason"); }
    private static String invalidClickTypeReason() { return LinkCell.namedString(152, "invalidClickTypeReason"); }
    private static int jumpLimitValue() { return LinkCell.namedInt(153, "jumpLimitValue"); }
    private static String lockedWindowReason() { return LinkCell.namedString(154, "lockedWindowReason"); }
    private static int lowHealthLimit() { return LinkCell.namedInt(155, "lowHealthLimit"); }
    private static int maxCount() { return LinkCell.namedInt(156, "maxCount"); }
    private static int maxSwaps() { return LinkCell.namedInt(157, "maxSwaps"); }
    private static int messageCount() { return LinkCell.namedInt(158, "messageCount"); }
    private static int noIndex() { return LinkCell.namedInt(159, "noIndex"); }
    private static String notReadyReason() { return LinkCell.namedString(160, "notReadyReason"); }
    private static String notSneakingMessage() { return LinkCell.namedString(161, "notSneakingMessage"); }
    private static String notSpawnedReason() { return LinkCell.namedString(162, "notSpawnedReason"); }
    private static int offset() { return LinkCell.namedInt(163, "offset"); }
    private static int pendingValue() { return LinkCell.namedInt(164, "pendingValue"); }
    private static String phaseOrderMessage() { return LinkCell.namedString(165, "phaseOrderMessage"); }
    private static String positionMessage() { return LinkCell.namedString(166, "positionMessage"); }
    private static int readyTicks() { return LinkCell.namedInt(167, "readyTicks"); }
    private static String repositionMessage() { return LinkCell.namedString(168, "repositionMessage"); }
    private static float resetDeadline() { return LinkCell.namedFloat(169, "resetDeadline"); }
    private static float resetDeadlineValue() { return LinkCell.namedFloat(170, "resetDeadlineValue"); }
    private static float resetElapsed() { return LinkCell.namedFloat(171, "resetElapsed"); }
    private static float resetElapsedValue() { return LinkCell.namedFloat(172, "resetElapsedValue"); }
    private static int resetTicks() { return LinkCell.namedInt(173, "resetTicks"); }
    private static String respawnConflictReason() { return LinkCell.namedString(174, "respawnConflictReason"); }
    private static int respawnDelayTicks() { return LinkCell.namedInt(175, "respawnDelayTicks"); }
    private static int respawnTicksCap() { return LinkCell.namedInt(176, "respawnTicksCap"); }
    private static String runningMessage() { return LinkCell.namedString(177, "runningMessage"); }
    private static String sameGameModeReason() { return LinkCell.namedString(178, "sameGameModeReason"); }
    private static int settledValue() { return LinkCell.namedInt(179, "settledValue"); }
    private static int snapshotSlotsValue() { return LinkCell.namedInt(180, "snapshotSlotsValue"); }
    private static String sneakDefaultMessage() { return LinkCell.namedString(181, "sneakDefaultMessage"); }
    private static String sneakFlyingMessage() { return LinkCell.namedString(182, "sneakFlyingMessage"); }
    private static String sneakPacketMessage() { return LinkCell.namedString(183, "sneakPacketMessage"); }
    private static String spawnUnconfirmedReason() { return LinkCell.namedString(184, "spawnUnconfirmedReason"); }
    private static int sprintLimitValue() { return LinkCell.namedInt(185, "sprintLimitValue"); }
    private static String sprintingMessage() { return LinkCell.namedString(186, "sprintingMessage"); }
    private static String stageFlagMessage() { return LinkCell.namedString(187, "stageFlagMessage"); }
    private static String stageMismatchMessage() { return LinkCell.namedString(188, "stageMismatchMessage"); }
    private static int staleBreakCountValue() { return LinkCell.namedInt(189, "staleBreakCountValue"); }
    private static float startElapsedValue() { return LinkCell.namedFloat(190, "startElapsedValue"); }
    private static int stepSize() { return LinkCell.namedInt(191, "stepSize"); }
    private static int tickLimit() { return LinkCell.namedInt(192, "tickLimit"); }
    private static int timerDisabled() { return LinkCell.namedInt(193, "timerDisabled"); }
    private static int timerIdle() { return LinkCell.namedInt(194, "timerIdle"); }
    private static String trackingMessage() { return LinkCell.namedString(195, "trackingMessage"); }
    private static int unboundedIndex() { return LinkCell.namedInt(196, "unboundedIndex"); }
    private static String unexpectedRespawnReason() { return LinkCell.namedString(197, "unexpectedRespawnReason"); }
    private static int unsetValue() { return LinkCell.namedInt(198, "unsetValue"); }
    private static float untimedCompleteThreshold() { return LinkCell.namedFloat(199, "untimedCompleteThreshold"); }
    private static String unvalidatedSequenceMessage() { return LinkCell.namedString(200, "unvalidatedSequenceMessage"); }
    private static String velocityMessage() { return LinkCell.namedString(201, "velocityMessage"); }
    private static String walkingMessage() { return LinkCell.namedString(202, "walkingMessage"); }
    private static String warningMessage() { return LinkCell.namedString(203, "warningMessage"); }
    private static int zeroHealth() { return LinkCell.namedInt(204, "zeroHealth"); }

    // Caches each lazily resolved constant (or its linkage failure) once per cell.
    private static final class LinkCell {
        static final AtomicReferenceArray<LinkCell> cells = new AtomicReferenceArray<>(98 + 107);

        final Object value;
        final LinkageError error;

        LinkCell(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static LinkCell keep(final int cell, final Object value, final LinkageError error) {
            cells.compareAndSet(cell, null, new LinkCell(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(final MethodHandle bootstrap, final Object... parameters) {
            try {
                final Object site = bootstrap.invokeWithArguments(parameters);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) site).getTarget().type().equals(parameters[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            }
            catch (Error failure) {
                throw failure;
            }
            catch (Throwable failure) {
                throw new BootstrapMethodError(failure);
            }
        }

        static Object constant(final MethodHandle bootstrap, final Object... parameters) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) parameters[2])
                        .invoke(bootstrap.invokeWithArguments(parameters));
            }
            catch (Error failure) {
                throw failure;
            }
            catch (Throwable failure) {
                throw new BootstrapMethodError(failure);
            }
        }

        static LinkageError failure(final ReflectiveOperationException failure) {
            if (failure.getCause() instanceof LinkageError) {
                return (LinkageError) failure.getCause();
            }
            LinkageError result = new IncompatibleClassChangeError(failure.getMessage());
            if (failure instanceof IllegalAccessException) {
                result = new IllegalAccessError(failure.getMessage());
            }
            if (failure instanceof NoSuchMethodException) {
                result = new NoSuchMethodError(failure.getMessage());
            }
            if (failure instanceof NoSuchFieldException) {
                result = new NoSuchFieldError(failure.getMessage());
            }
            result.initCause(failure.getCause() == null ? failure : failure.getCause());
            return result;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(final Throwable failure) throws T {
            throw (T) failure;
        }

        // One named cell of the accessors above: links through the same bootstraps with key 0 and salt 0.
        static Object named(final int cell, final String name, final Class<?> type) {
            LinkCell linked = cells.get(cell);
            if (linked == null) {
                try {
                    linked = keep(cell, type == String.class
                            ? constant(decoderHandle(), MethodHandles.lookup(), name, type, "", 0)
                            : constant(bootstrapHandle(), MethodHandles.lookup(), name, type, 0L, 0), null);
                } catch (LinkageError error) {
                    linked = keep(cell, null, error);
                }
            }
            return linked.get();
        }

        static String namedString(final int cell, final String name) {
            return (String) named(cell, name, String.class);
        }

        static float namedFloat(final int cell, final String name) {
            return (float) named(cell, name, float.class);
        }

        static int namedInt(final int cell, final String name) {
            return (int) named(cell, name, int.class);
        }
    }

    // The later accessors call the bootstrap handles of cells 1 and 25 by other names.
    private static MethodHandle constantHandle() {
        return bootstrapHandle();
    }

    private static MethodHandle intConstantBootstrap() {
        return bootstrapHandle();
    }

    private static MethodHandle stringConstantBootstrap() {
        return decoderHandle();
    }
}

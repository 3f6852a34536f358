package app.epsilon;

import com.github.retrooper.packetevents.protocol.item.type.ItemType;
import com.github.retrooper.packetevents.protocol.item.type.ItemTypes;
import com.github.retrooper.packetevents.protocol.player.GameMode;
import com.github.retrooper.packetevents.protocol.player.InteractionHand;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class PlayerData implements Cloneable {
    public UUID uuid;
    public String name;
    public int index;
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
    private Bounds6 combatState = Bounds6.OPEN;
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
    public PlayerState5 tracker;
    public boolean hasFlagged;
    public int breakCount;
    public Trigger chatSettings = Trigger.DEFAULT;
    public int experienceLevel;
    public int minimumLimit = noIndex();
    public int heldSlot;
    private static final int TICK_LIMIT = tickLimit();
    private static final int MAX_SWAPS = maxSwaps();
    private static final int BLOCK_LIMIT = blockLimit();
    private static final int OFFSET = offset();
    public Lease2 handSide = Lease2.DEFAULT;
    public boolean dead;
    private List<HandSequence> activeEffects = List.of();
    private BitSet bitsA;
    private BitSet bitsB;
    public Map<Object, Countdown> attributes = Map.of();
    public ContainerView openContainer;
    public int containerId;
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
    private static final PlayerState5 EMPTY_TRACKER = new PlayerState5();

    public PlayerData() {
        this(new PlayerState5(), new BitSet(), new BitSet());
    }

    private PlayerData(PlayerState5 tracker, BitSet bitsA, BitSet bitsB) {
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

    public void handleEvent(PlayerAction action, StatCounters counters) {
        switch (action) {
            case Spacing spacing -> {
                fallDistance = spacing.fallDistance();
                ticksSinceTeleport = spacing.ticks();
                speed = spacing.speed();
            }
            case Scale scale -> fallDistance = scale.value();
            case TickCount tick -> {
                foodLevel = tick.value();
                // onGround is only ever set here, never cleared.
                if (tick.value() >= holdTicks()) {
                    onGround = true;
                }
            }
            case Idle2 idle -> actionState = Reach2.WAITING;
            case Toggle3 toggle -> canFly = toggle.enabled();
            case Wrapper5 wrapper -> {
                // Only WAITING advances to ACTIVE; every other state is kept.
                if (actionState == Reach2.WAITING) {
                    actionState = Reach2.ACTIVE;
                }
                Pair6 pair = wrapper.pair();
                switch (pair.exit()) {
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
                if (pair.mode() == DialogExit.BLOCKING) {
                    combatState = Bounds6.BLOCKED;
                } else {
                    combatState = pair.isDefault() ? Bounds6.OPEN : Bounds6.PENDING;
                }
            }
            case Reset reset -> {
                resetAttackPhase();
                combatState = Bounds6.OPEN;
            }
            case Countdown countdown -> {
                // attributes is replaced with a new immutable map rather than mutated; Map.copyOf
                // throws on a null key or value.
                Map<Object, Countdown> map = new HashMap<>(attributes);
                map.put(countdown.key(), countdown);
                attributes = Map.copyOf(map);
            }
            case NamedTarget target -> {
                Map<Object, Countdown> map = new HashMap<>(attributes);
                map.remove(target.key());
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

    public boolean claimMainHandRange(List<HotbarEntry> slots, int start, int count, int pos, StatCounters counters) {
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

    public boolean claimHandRange(List<HotbarEntry> slots, int i, int j, int k, int x, StatCounters counters) {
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

    public boolean claimCandidate(List<HotbarEntry> slots, int limit, int type, int oldp, StatCounters counters) {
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

    public boolean matchesPendingEntries(List<HotbarEntry> slots, StatCounters counters) {
        return pendingMatches(unclaimed(slots, counters), counters);
    }

    // Entries of the given list whose index is not claimed in bitsA.
    private List<HotbarEntry> unclaimed(List<HotbarEntry> slots, StatCounters counters) {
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
    private boolean pendingMatches(List<HotbarEntry> candidates, StatCounters counters) {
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
            if (pending.kind() != entry.kind()) {
                return false;
            }
        }

        return true;
    }

    public boolean processCommitted(List<HotbarEntry> slots, int type, int cursor, BlockVector selectPos, boolean nextState, boolean oldp, StatCounters counters) {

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

    public void markTrackerDirty() {
        // flagged is sticky: this method and processCommitted only ever set it.
        if (tracker.degradedCount > 0 || tracker.endsAtLast || tracker.hasTrailing) {
            tracker.flagged = true;
        }
    }

    private boolean countCandidates(List<HotbarEntry> slots, BlockVector range, boolean allowReplace, StatCounters counters) {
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
}

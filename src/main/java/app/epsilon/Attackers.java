package app.epsilon;

import com.github.retrooper.packetevents.protocol.player.EquipmentSlot;
import com.github.retrooper.packetevents.protocol.player.GameMode;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.BiConsumer;
import java.util.function.IntConsumer;
import java.util.function.Predicate;

import lombok.Generated;

public final class Attackers {

    private static final KeyValueMap EMPTY_MAP = new KeyValueMap();
    private java.util.Map<UUID, TabEntry> players = new HashMap<>();
    private transient java.util.Map<UUID, TabEntry> unmodifiablePlayers;
    private boolean copyPending;

    private KeyChain uuidOrder = KeyChain.ROOT;

    private UUID currentId;
    private TabEntry currentEntry;

    private Integer activeId;
    private boolean activeRemoved;

    public ParentForest linkGraph = ParentForest.EMPTY;
    public boolean selected;
    private Integer pendingId;

    public PersistentIntSet timestampTracker;
    public Progress viewState = Progress.EMPTY;
    // The sneak key the world state applied, and what it says of the player's move after damage.
    public SneakRules sneakRules = SneakRules.NONE;
    public DamageState damageState = DamageState.NONE;

    private Interaction interactionState = NoInteraction.INSTANCE;

    private long nextSequence;
    private Map entries = Map.of();
    private transient SessionCache entryCache = new SessionCache();
    private StepCounter listener;
    public final java.util.Map<Integer, TrackedPlayer> trackedEntities = new HashMap<>();
    private SharedElementMap itemSlots = new SharedElementMap();

    // Team registry; shared with copies until the first write
    public java.util.Map<String, NamedFlag> teams = Attackers.EMPTY_MAP;
    private boolean teamsShared = true;

    public final PersistentMap teamRegistry;
    public final IntSnapshotList scoreboardRegistry;
    public LongPositionMap positionTracker;


    public Attackers() {
        this(new PersistentIntSet(), new LongPositionMap(), new IntSnapshotList(), new PersistentMap());
    }

    private Attackers(PersistentIntSet timestampTracker, LongPositionMap positionTracker, IntSnapshotList scoreboardRegistry, PersistentMap teamRegistry) {
        this.timestampTracker = timestampTracker;
        this.positionTracker = positionTracker;
        this.scoreboardRegistry = scoreboardRegistry;
        this.teamRegistry = teamRegistry;
    }

    public EntryRecord getEntry(int slot) {
        return (EntryRecord) entries.get(slot);
    }

    public Map getEntries() {
        return entries;
    }

    public InventoryIndex resolveSession(int playerSlot, UUID expectedInventoryId, Predicate isReady) {
        if (entryCache == null) {
            entryCache = new SessionCache();
        }
        InventoryIndex holder = entryCache.index;
        if (holder != null && holder.matches(this, playerSlot, expectedInventoryId)) {
            return holder;
        }
        if (holder != null) {
            entryCache = new SessionCache();
        }
        if (listener != null) listener.addT(scoreboardRegistry.size());
        entryCache.index = new InventoryIndex(this, playerSlot, expectedInventoryId, isReady);
        return entryCache.index;
    }

    public void setListener(StepCounter listener) {
        this.listener = listener;
    }

    public boolean replaceEntries(Map entries) {
        if (entries == this.entries) return true;
        if (listener != null) listener.addU(this.entries.size());
        return this.entries.equals(entries);
    }

    public boolean isNoInteraction() {
        return interactionState == NoInteraction.INSTANCE;
    }

    public Interaction getInteraction() {
        return interactionState;
    }

    public boolean hasActive() {
        return activeId != null;
    }

    public boolean isRemoved() {
        return activeRemoved;
    }

    /** Whether the player's own entity is in the world and has not been removed. */
    public boolean isActive() {
        return activeId != null && !activeRemoved;
    }

    /** Whether the interaction state still points at an entity that is there. */
    public boolean isReady() {
        return isInteractionValid();
    }

    public boolean isDetached() {
        return activeId == null || this.linkGraph.parentOf(activeId) == null;
    }

    /** Whether the player's own entity is linked below another one: not isDetached. */
    public boolean isAttached() {
        return !isDetached();
    }

    /** Whether the player steers its own entity: it rides nothing (isDetached). */
    public boolean isControlled() {
        return isDetached();
    }

    /** Takes over the sneak key the player holds. */
    public void applySneak(boolean sneakKey) {
        sneakRules = sneakRules.apply(sneakKey);
    }

    /** Whether the player's view sits on another entity, so its own input does not move it. */
    public boolean isFrozen() {
        return !isNoInteraction();
    }

    public boolean isPendingSlot(int slot) {
        return Integer.valueOf(slot).equals(pendingId) && !isVisible(slot);
    }

    public void clearPendingSlot(int slot) {
        if (Integer.valueOf(slot).equals(pendingId)) {
            pendingId = null;
        }
    }

    public void clearPendingId() {
        pendingId = null;
    }

    public boolean isTracked(int entityId) {
        return Integer.valueOf(entityId).equals(activeId) || this.trackedEntities.containsKey(entityId);
    }

    public void applyUpdate(EntityListPacket update, IntConsumer onLinked) {
        if (!isVisible(update.id())) return;
        List<Integer> oldChildren = linkGraph.childrenOf(update.id());
        for (int i = oldChildren.size() - 1; i >= 0; i--) {
            unlinkSlot(oldChildren.get(i));
        }
        for (Integer childIdBoxed : (List<Integer>) update.entries()) {
            int childId = childIdBoxed;
            if (!isVisible(childId)) continue;
            if (Integer.valueOf(childId).equals(activeId)) {
                pendingId = null;
            }
            int equipId = update.id();
            PathElement childItem = itemSlots.get(childId);
            if (childItem instanceof EntityState equipPacket
                    && equipPacket.key.equals(childKey())
                    && equipPacket.state.active) {
                PathElement equipItem = itemSlots.get(equipId);
                if (equipItem instanceof EntityState slotInfo
                        && slotInfo.key.equals(parentKey())) {
                    for (int i = 1; i < maxLinkDepth(); i++) {
                        if (linkGraph.childrenOf(equipId).isEmpty()) break;
                        equipId = (Integer) linkGraph.childrenOf(equipId).getFirst();
                    }
                }
            }
            PathElement targetItem = itemSlots.get(equipId);
            if (targetItem != null
                    && (targetItem.getLabel().equals(firstSkippedLabel())
                    || targetItem.getLabel().equals(secondSkippedLabel()))) {
                continue;
            }
            ParentForest newMap = linkGraph.attach(childId, equipId, listener);
            if (newMap == linkGraph) continue;
            if (linkGraph.parentOf(childId) != null) {
                unlinkSlot(childId);
            }
            onLinked.accept(childId);
            linkGraph = newMap;
        }
    }

    public void unlinkSlot(int childId) {
        if (linkGraph.parentOf(childId) == null) return;
        linkGraph = linkGraph.detach(childId, listener);
        if (Integer.valueOf(childId).equals(activeId)) {
            this.selected = false;
        }
        if (!this.itemSlots.containsKey(childId)) return;
        PathElement selectedItem = null;
        Interaction marker = this.interactionState;
        if (marker instanceof EntityInteraction) {
            EntityInteraction selected = (EntityInteraction) marker;
            if (this.itemSlots.get(selected.element().getSeed()) == selected.element()) {
                selectedItem = selected.element();
            }
        }
        if (this.itemSlots.makeUnique(this.listener) && selectedItem != null) {
            this.interactionState = new EntityInteraction(this.itemSlots.get(selectedItem.getSeed()));
        }
        this.itemSlots.get(childId).invalidate();
    }

    public boolean isVisible(int childId) {
        return isTracked(childId) || this.itemSlots.containsKey(childId);
    }

    public void moveActive(double targetX, double targetY, double targetZ) {
        if (activeId == null) return;
        this.positionTracker.updateAt(activeId, targetX, targetY, targetZ, this.listener);
    }

    public boolean checkPosition(double targetX, double targetY, double targetZ) {
        return activeId == null || this.positionTracker.matchesAt(activeId, targetX, targetY, targetZ);
    }

    public void updateTimestamp(int entityId, long timestamp) {
        this.positionTracker.updateValue(entityId, timestamp, this.listener);
        this.timestampTracker.update(entityId, timestamp, this.listener);
    }

    public void updatePosition(int entityId, double x, double y, double z) {
        this.positionTracker.updateAt(entityId, x, y, z, this.listener);
        Long packed = this.positionTracker.getValue(entityId);
        if (packed != null) {
            this.timestampTracker.update(entityId, packed, this.listener);
        }
    }

    // -----------------------------------------------------------------------
    // Interaction management
    // -----------------------------------------------------------------------

    public void setInteractionFor(int entityId) {
        if (Integer.valueOf(entityId).equals(activeId)) {
            this.interactionState = NoInteraction.INSTANCE;
        } else if (this.trackedEntities.containsKey(entityId)) {
            this.interactionState = new PlayerInteraction(this.trackedEntities.get(entityId));
        } else if (this.itemSlots.containsKey(entityId)) {
            this.interactionState = new EntityInteraction(this.itemSlots.get(entityId));
        }
    }

    private boolean isInteractionValid() {
        return switch (interactionState) {
            case NoInteraction ignored -> activeId != null;
            case PlayerInteraction setEntry -> this.trackedEntities.get(setEntry.state().entityId) == setEntry.state();
            case EntityInteraction setEntityItem -> this.itemSlots.get(setEntityItem.element().getSeed()) == setEntityItem.element();
        };
    }

    // -----------------------------------------------------------------------
    // Player view
    // -----------------------------------------------------------------------
    public GameMode getGameMode(UUID id) {
        this.currentId = id;

        if (currentEntry == null) {
            currentEntry = players.get(id);
        }
        return currentEntry == null ? null : currentEntry.gameMode;
    }

    public boolean containsPlayer(UUID id) {
        if (currentEntry == null) {
            return players.containsKey(id);
        }
        return false;
    }

    public GameMode getActiveGameMode() {
        return currentEntry == null ? null : currentEntry.gameMode;
    }

    public void clearActiveEntry() {
        currentEntry = null;
    }

    // -----------------------------------------------------------------------
    // Diff count across all nested containers
    // -----------------------------------------------------------------------
    public int diffCount(Attackers other) {
        if (other == this) return 0;
        int t = Math.min(this.trackedEntities.size(), other.trackedEntities.size());
        t += this.players == other.players ? 0 : Math.min(this.players.size(), other.players.size());
        t += this.entries == other.entries ? 0 : Math.min(this.entries.size(), other.entries.size());
        t += this.teams == other.teams ? 0 : Math.min(this.teams.size(), other.teams.size());
        t += this.linkGraph.minSize(other.linkGraph);
        t += this.itemSlots.commonSize(other.itemSlots);
        t += this.timestampTracker.distance(other.timestampTracker);
        t += this.positionTracker.commonSize(other.positionTracker);
        t += this.scoreboardRegistry.sharedLength(other.scoreboardRegistry);
        t += this.teamRegistry.commonSize(other.teamRegistry);
        return t;
    }

    public boolean hasSameItems(Attackers other) {
        return this.itemSlots.hashesDiffer(other.itemSlots);
    }

    public void copyItemsFrom(Attackers source) {
        this.itemSlots.updateHashes(source.itemSlots, this.listener);
    }

    public java.util.Map<UUID, TabEntry> getPlayersView() {
        if (unmodifiablePlayers == null) {
            unmodifiablePlayers = Collections.unmodifiableMap(players);
        }
        return unmodifiablePlayers;
    }

    public ToggleState addPlayer(PlayerInfoUpdate info) {
        PlayerInfoInterner rewrites = internPlayers();
        if (info.name() != null && !players.containsKey(info.uuid())) {
            players.put(info.uuid(), new TabEntry(info.uuid(), info.name()));
            uuidOrder = uuidOrder.extendWith(info.uuid());
        }
        TabEntry entry = players.get(info.uuid());
        if (entry == null || info.gameMode() == null) return new ToggleState(rewrites, false);
        if (entry.gameMode != info.gameMode()) {
            entry.gameMode = info.gameMode();
            return new ToggleState(rewrites, true);
        }
        return new ToggleState(rewrites, false);
    }

    public PlayerInfoInterner removePlayer(UUID uuid) {
        PlayerInfoInterner rewrites = internPlayers();
        if (players.remove(uuid) != null) {
            uuidOrder = uuidOrder.extendWithout(uuid);
        }
        return rewrites;
    }

    public PlayerInfoInterner setPlayerSelected(UUID uuid, boolean online) {
        PlayerInfoInterner rewrites = internPlayers();
        TabEntry entry = players.get(uuid);
        if (entry != null) {
            entry.online = online;
        }
        return rewrites;
    }

    private PlayerInfoInterner internPlayers() {
        if (!copyPending) return null;
        int work = players.size() + trackedEntities.size();
        if (listener != null) listener.addU(work);
        PlayerInfoInterner rewrites = new PlayerInfoInterner(players.size() + 1);

        java.util.Map<UUID, TabEntry> copy = new HashMap<>();
        players.forEach((k, v) -> copy.put(k, rewrites.intern(v)));
        this.players = copy;
        this.unmodifiablePlayers = null;
        this.currentEntry = rewrites.intern(currentEntry);

        trackedEntities.values().forEach(s -> s.mount = rewrites.intern(s.mount));
        Interaction marker = this.interactionState;
        if (marker instanceof PlayerInteraction selected && this.trackedEntities.get(selected.state().entityId) != selected.state()) {
            selected.state().mount = rewrites.intern(selected.state().mount);
        }
        copyPending = false;
        return rewrites;
    }

    public TabListSummary summarizeTabList() {
        int work = playerWorkWeight() * players.size() + teams.size() * teamRegistry.size();
        if (listener != null) listener.addU(work);
        List<TabEntry> online = players.values().stream().filter(p -> p.online).toList();
        java.util.Map<String, TabEntry> byName = new HashMap<>();
        boolean duplicateNames = false;
        for (TabEntry info : players.values()) {
            duplicateNames |= byName.putIfAbsent(info.name, info) != null;
        }
        if (duplicateNames) {
            // On duplicate names, rebuild the lookup in uuidOrder so the earliest entry wins
            byName.clear();
            for (UUID uuid : (List<UUID>) uuidOrder.resolveKeys(listener)) {
                TabEntry info = players.get(uuid);
                byName.putIfAbsent(info.name, info);
            }
        }
        List<List<TabEntry>> teamMembers = new ArrayList<>();
        for (String teamName : teams.keySet()) {
            ArrayList<TabEntry> members = new ArrayList<>();
            teamRegistry.forEachEntry((BiConsumer<String, String>) (player, team) -> {
                if (!team.equals(teamName)) return;
                TabEntry member = byName.get(player);
                if (member != null) {
                    members.add(member);
                }
            });
            teamMembers.add(members);
        }
        return new TabListSummary(online, teamMembers);
    }

    // -----------------------------------------------------------------------
    // Entity / tab mutations
    // -----------------------------------------------------------------------

    public TrackedPlayer addEntity(EntityTeleport spawn, PlayerState seed) {
        TabEntry source = players.get(spawn.uuid());
        if (source == null) return null;
        removeEntry(spawn.entityId());
        TrackedPlayer record = new TrackedPlayer(spawn.entityId(), spawn.uuid(), source.name, seed);
        record.mount = source;
        record.prevPosition = spawn.pos();
        record.lastPosition = spawn.pos();
        record.position = spawn.pos();
        int entityId = spawn.entityId();
        UUID playerId = spawn.uuid();
        String teamName = trackedEntryLabel();
        if (listener != null) listener.addU(entries.size());
        java.util.Map<Integer, EntryRecord> newEntries = new HashMap<>(entries);
        long sequence = nextSequence;
        nextSequence = sequence + sequenceStep();
        newEntries.put(entityId, new EntryRecord(sequence, entityId, playerId, teamName));
        entries = Map.copyOf(newEntries);
        entryCache = new SessionCache();
        this.trackedEntities.put(spawn.entityId(), record);
        this.scoreboardRegistry.add(spawn.entityId(), this.listener);
        this.timestampTracker.insert(spawn.entityId(), true, spawn.pos().x(), spawn.pos().y(), spawn.pos().z(), this.listener);
        this.positionTracker.putAt(spawn.entityId(), spawn.pos().x(), spawn.pos().y(), spawn.pos().z(), this.listener);
        return record;
    }

    public void addEntryWithCurrentId(int entityId) {
        this.addEntry(entityId, this.currentId);
    }

    public void addEntry(int entityId, UUID playerId) {
        this.removeEntry(entityId);
        String teamName = activeEntryLabel();
        if (listener != null) listener.addU(entries.size());
        java.util.Map<Integer, EntryRecord> newEntries = new HashMap<>(entries);
        long sequence = nextSequence;
        nextSequence = sequence + sequenceStep();
        newEntries.put(entityId, new EntryRecord(sequence, entityId, playerId, teamName));
        entries = Map.copyOf(newEntries);
        entryCache = new SessionCache();
        this.activeId = entityId;
        this.activeRemoved = false;
        this.interactionState = NoInteraction.INSTANCE;
        this.scoreboardRegistry.add(entityId, this.listener);
        this.timestampTracker.insert(entityId, true, firstStartCoordinate(), secondStartCoordinate(), thirdStartCoordinate(), this.listener);
        this.positionTracker.putAt(entityId, fourthStartCoordinate(), firstStartCoordinate(), secondStartCoordinate(), this.listener);
    }

    // -----------------------------------------------------------------------
    // Slot structure management
    // -----------------------------------------------------------------------

    public PathElement getItem(int entityId) {
        return this.itemSlots.get(entityId);
    }

    /**
     * Returns the item after making the item store unique to this instance.
     */
    public PathElement takeItem(int entityId) {
        PathElement item = null;
        if (this.itemSlots.containsKey(entityId)) {
            PathElement selectedItem = null;
            Interaction marker = this.interactionState;
            if (marker instanceof EntityInteraction) {
                EntityInteraction selected = (EntityInteraction) marker;
                if (this.itemSlots.get(selected.element().getSeed()) == selected.element()) {
                    selectedItem = selected.element();
                }
            }
            if (this.itemSlots.makeUnique(this.listener) && selectedItem != null) {
                this.interactionState = new EntityInteraction(this.itemSlots.get(selectedItem.getSeed()));
            }
            item = this.itemSlots.get(entityId);
        }
        return item;
    }

    public void setEquipment(int entityId, EquipmentSlot slot, Actor slotEntry) {
        PathElement rawMeta = this.itemSlots.get(entityId);
        if (rawMeta instanceof EntityState) {
            EntityState meta = (EntityState) rawMeta;
            if (meta.state != null) {
                if (meta.state.slots.getOrDefault(slot, Actor.EMPTY).equals(slotEntry)) return;
                PathElement selectedItem = null;
                Interaction marker = this.interactionState;
                if (marker instanceof EntityInteraction) {
                    EntityInteraction selected = (EntityInteraction) marker;
                    if (this.itemSlots.get(selected.element().getSeed()) == selected.element()) {
                        selectedItem = selected.element();
                    }
                }
                if (this.itemSlots.makeUnique(this.listener) && selectedItem != null) {
                    this.interactionState = new EntityInteraction(this.itemSlots.get(selectedItem.getSeed()));
                }
                EntityState liveMeta = (EntityState) this.itemSlots.get(entityId);
                if (slotEntry.isAir()) {
                    liveMeta.state.slots.remove(slot);
                } else {
                    liveMeta.state.slots.put(slot, slotEntry.copy());
                }
            }
        }
    }

    public Collection<PathElement> getItems() {
        return this.itemSlots.values();
    }

    public void clearItems() {
        PathElement selectedItem = null;
        Interaction marker = this.interactionState;
        if (marker instanceof EntityInteraction) {
            EntityInteraction selected = (EntityInteraction) marker;
            if (this.itemSlots.get(selected.element().getSeed()) == selected.element()) {
                selectedItem = selected.element();
            }
        }
        if (this.itemSlots.makeUnique(this.listener) && selectedItem != null) {
            this.interactionState = new EntityInteraction(this.itemSlots.get(selectedItem.getSeed()));
        }
        this.itemSlots.share();
    }

    public void resetItemSlots() {
        this.itemSlots.unshare();
    }

    public void addItem(PathElement item) {
        int itemId = item.getSeed();
        this.removeEntry(itemId);
        UUID itemUuid = item.getUuid();
        String itemLabel = item.getLabel();
        if (listener != null) listener.addU(entries.size());
        java.util.Map<Integer, EntryRecord> newEntries = new HashMap<>(entries);
        long sequence = nextSequence;
        nextSequence = sequence + itemSequenceStep();
        newEntries.put(itemId, new EntryRecord(sequence, itemId, itemUuid, itemLabel));
        entries = Map.copyOf(newEntries);
        entryCache = new SessionCache();
        PathElement selectedItem = null;
        Interaction marker = this.interactionState;
        if (marker instanceof EntityInteraction) {
            EntityInteraction selected = (EntityInteraction) marker;
            if (this.itemSlots.get(selected.element().getSeed()) == selected.element()) {
                selectedItem = selected.element();
            }
        }
        if (this.itemSlots.makeUnique(this.listener) && selectedItem != null) {
            this.interactionState = new EntityInteraction(this.itemSlots.get(selectedItem.getSeed()));
        }
        this.itemSlots.put(item);
        this.scoreboardRegistry.add(itemId, this.listener);
        Vec3 pos = item.getPosition();
        this.timestampTracker.insert(itemId, false, pos.x(), pos.y(), pos.z(), this.listener);
        this.positionTracker.putAt(itemId, pos.x(), pos.y(), pos.z(), this.listener);
    }

    // -----------------------------------------------------------------------
    // Clear / reset
    // -----------------------------------------------------------------------

    /**
     * Clears every entry, entity, item and link; returns whether there was anything to clear.
     */
    public boolean reset() {
        boolean changed = !entries.isEmpty() || !trackedEntities.isEmpty() || !itemSlots.values().isEmpty()
                || scoreboardRegistry.size() > 0 || activeId != null || !linkGraph.isEmpty();
        if (listener != null) listener.addU(trackedEntities.size());
        entries = Map.of();
        entryCache = new SessionCache();
        this.trackedEntities.clear();
        this.itemSlots.clear();
        this.scoreboardRegistry.clear();
        this.timestampTracker = new PersistentIntSet();
        this.positionTracker = new LongPositionMap();
        this.activeId = null;
        this.linkGraph = ParentForest.EMPTY;
        this.viewState = Progress.EMPTY;
        return changed;
    }

    /**
     * Marks the slot as pending when the active entity is linked below it, then removes its entry.
     */
    public void trackSlot(int slotIndex) {
        if (this.activeId != null && this.linkGraph.hasAncestor(this.activeId, slotIndex, this.listener)) {
            this.pendingId = slotIndex;
        }
        this.removeEntry(slotIndex);
    }

    public void removeEntry(int entityId) {
        if (!entries.containsKey(entityId)) return;
        if (listener != null) listener.addU(entries.size());
        java.util.Map<Integer, EntryRecord> newEntries = new HashMap<>(entries);
        newEntries.remove(entityId);
        entries = Map.copyOf(newEntries);
        entryCache = new SessionCache();
        this.unlinkSlot(entityId);

        for (Integer childId : (List<Integer>) this.linkGraph.childrenOf(entityId)) {
            this.unlinkSlot(childId);
        }
        if (Integer.valueOf(entityId).equals(this.activeId)) {
            this.activeId = null;
            this.activeRemoved = true;
        }

        this.trackedEntities.remove(entityId);
        if (this.itemSlots.containsKey(entityId)) {
            PathElement selectedItem = null;
            Interaction marker = this.interactionState;
            if (marker instanceof EntityInteraction) {
                EntityInteraction selected = (EntityInteraction) marker;
                if (this.itemSlots.get(selected.element().getSeed()) == selected.element()) {
                    selectedItem = selected.element();
                }
            }
            if (this.itemSlots.makeUnique(this.listener) && selectedItem != null) {
                this.interactionState = new EntityInteraction(this.itemSlots.get(selectedItem.getSeed()));
            }
            this.itemSlots.remove(entityId);
        }
        this.scoreboardRegistry.removeValue(entityId, this.listener);
        this.timestampTracker.remove(entityId, this.listener);
        this.positionTracker.remove(entityId, this.listener);
    }

    // -----------------------------------------------------------------------
    // Teams management
    // -----------------------------------------------------------------------
    public void applyTeamUpdate(NamedGroup update) {
        if (update.kind() != TeamUpdateType.CREATE && !this.teams.containsKey(update.name())) {
            return;
        }
        if (this.teamsShared) {
            if (listener != null) listener.addU(teams.size());
            this.teams = ((KeyValueMap) this.teams).clone();
            this.teamsShared = false;
        }
        if (update.kind() == TeamUpdateType.CREATE) {
            this.teams.putIfAbsent(update.name(), new NamedFlag(newTeamLabel(), true));
        }
        if (update.flag() != null) {
            this.teams.put(update.name(), update.flag());
        }
        switch (update.kind().ordinal()) {
            case 0, 3 -> {
                if (listener != null) listener.addU(update.entries().size());
                for (String player : (List<String>) update.entries()) {
                    this.teamRegistry.put(player, update.name(), this.listener);
                }
            }
            case 2 -> {
                this.teamRegistry.removeValue(update.name(), this.listener);
                this.teams.remove(update.name());
            }
            case 4 -> {
                if (listener != null) listener.addU(update.entries().size());
                for (String player : (List<String>) update.entries()) {
                    this.teamRegistry.removeIfEquals(player, update.name(), this.listener);
                }
            }
            default -> {
            }
        }
    }

    public PlayerInfoInterner diffSnapshot(Attackers prev) {
        if (listener != null) listener.addU(players.size() + trackedEntities.size());
        PlayerInfoInterner rewrites = new PlayerInfoInterner(players.size() + 1);

        players.forEach((k, v) -> rewrites.cache.put(v, prev.players.get(k)));
        if (currentEntry != null) rewrites.cache.putIfAbsent(currentEntry, prev.currentEntry);
        trackedEntities.forEach((k, v) -> {
            if (v.mount != null) {
                rewrites.cache.putIfAbsent(v.mount, prev.trackedEntities.get(k).mount);
            }
        });
        Interaction marker = this.interactionState;
        if (marker instanceof PlayerInteraction) {
            PlayerInteraction selected = (PlayerInteraction) marker;
            Interaction previous = prev.interactionState;
            if (previous instanceof PlayerInteraction) {
                PlayerInteraction prevEntry = (PlayerInteraction) previous;
                if (selected.state().mount != null) {
                    rewrites.cache.putIfAbsent(selected.state().mount, prevEntry.state().mount);
                }
            }
        }
        return rewrites;
    }

    public Attackers copy(IdentityCache rewrites) {
        Attackers snap = new Attackers(this.timestampTracker.copy(), this.positionTracker.snapshot(), this.scoreboardRegistry.copyOnWrite(), this.teamRegistry.snapshot());
        snap.players = this.players;
        snap.unmodifiablePlayers = this.getPlayersView();
        snap.copyPending = true;
        this.copyPending = true;
        snap.uuidOrder = this.uuidOrder;
        snap.currentId = this.currentId;
        snap.currentEntry = this.currentEntry;
        snap.activeId = this.activeId;
        snap.nextSequence = this.nextSequence;
        snap.entries = this.entries;
        snap.entryCache = this.entryCache;
        snap.activeRemoved = this.activeRemoved;
        snap.linkGraph = this.linkGraph;
        snap.selected = this.selected;
        snap.pendingId = this.pendingId;
        snap.viewState = this.viewState;
        snap.sneakRules = this.sneakRules;
        snap.damageState = this.damageState;
        this.trackedEntities.forEach((k, v) -> {
            TrackedPlayer copy = v.copy(rewrites);
            copy.mount = v.mount;
            snap.trackedEntities.put(k, copy);
        });
        if (listener != null) listener.addR(trackedEntities.size());
        snap.itemSlots = this.itemSlots.copy(rewrites, this.listener);
        Interaction newInteraction;
        switch (this.interactionState) {
            case NoInteraction ignored -> newInteraction = NoInteraction.INSTANCE;
            case PlayerInteraction selected -> {
                TrackedPlayer entry = this.trackedEntities.get(selected.state().entityId) == selected.state()
                        ? snap.trackedEntities.get(selected.state().entityId)
                        : selected.state().copy(rewrites);
                entry.mount = selected.state().mount;
                newInteraction = new PlayerInteraction(entry);
            }
            case EntityInteraction selectedEntityItem -> {
                PathElement item = this.itemSlots.get(selectedEntityItem.element().getSeed()) == selectedEntityItem.element()
                        ? snap.itemSlots.get(selectedEntityItem.element().getSeed())
                        : selectedEntityItem.element().withPlacement(rewrites);
                newInteraction = new EntityInteraction(item);
            }
        }
        snap.interactionState = newInteraction;
        snap.teams = this.teams;
        snap.teamsShared = true;
        this.teamsShared = true;
        snap.listener = this.listener;
        return snap;
    }

    public void updateEntities(IdentityCache rewrites) {
        if (listener != null) listener.addU(trackedEntities.size());
        trackedEntities.values().forEach(e -> e.transformItems(rewrites));
        Interaction marker = this.interactionState;
        if (marker instanceof PlayerInteraction) {
            PlayerInteraction setEntry = (PlayerInteraction) marker;
            if (this.trackedEntities.get(setEntry.state().entityId) != setEntry.state()) {
                setEntry.state().transformItems(rewrites);
            }
        }
    }

    // -----------------------------------------------------------------------
    // equals / hashCode
    // -----------------------------------------------------------------------

    @Override
    @Generated
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof Attackers other)) return false;
        return this.activeRemoved == other.activeRemoved
                && this.selected == other.selected
                && this.nextSequence == other.nextSequence
                && this.isInteractionValid() == other.isInteractionValid()
                && (this.interactionState instanceof PlayerInteraction selected
                    && selected.state().mount != null
                    && selected.state().mount == players.get(selected.state().uuid)) == (other.interactionState instanceof PlayerInteraction otherSelected
                    && otherSelected.state().mount != null
                    && otherSelected.state().mount == other.players.get(otherSelected.state().uuid))
                && (this.currentEntry != null && this.currentEntry == this.players.get(this.currentId)) == (other.currentEntry != null && other.currentEntry == other.players.get(other.currentId))
                && java.util.Objects.equals(this.activeId, other.activeId)
                && java.util.Objects.equals(this.pendingId, other.pendingId)
                && java.util.Objects.equals(this.players, other.players)
                && java.util.Objects.equals(this.uuidOrder, other.uuidOrder)
                && java.util.Objects.equals(this.currentId, other.currentId)
                && java.util.Objects.equals(this.currentEntry, other.currentEntry)
                && java.util.Objects.equals(this.linkGraph, other.linkGraph)
                && java.util.Objects.equals(this.timestampTracker, other.timestampTracker)
                && java.util.Objects.equals(this.viewState, other.viewState)
                && java.util.Objects.equals(this.interactionState, other.interactionState)
                && java.util.Objects.equals(this.entries, other.entries)
                && java.util.Objects.equals(this.trackedEntities, other.trackedEntities)
                && java.util.Objects.equals(this.itemSlots, other.itemSlots)
                && java.util.Objects.equals(this.teams, other.teams)
                && java.util.Objects.equals(this.teamRegistry, other.teamRegistry)
                && java.util.Objects.equals(this.scoreboardRegistry, other.scoreboardRegistry)
                && java.util.Objects.equals(this.positionTracker, other.positionTracker)
                && this.getMountMap().equals(other.getMountMap());
    }

    @Override
    @Generated
    public int hashCode() {
        fourthHashMultiplier();
        int result = 1 * firstHashMultiplier();
        result = (result + (this.activeRemoved ? removedTrueHash() : removedFalseHash())) * firstHashMultiplier()
                + (this.selected ? selectedTrueHash() : selectedFalseHash());
        result = (result * firstHashMultiplier()
                + (int) (this.nextSequence >>> sequenceHashShift() ^ this.nextSequence)) * secondHashMultiplier();
        result = (result + (this.isInteractionValid() ? validTrueHash() : selectedFalseHash())) * thirdHashMultiplier();
        boolean mountMatches = this.interactionState instanceof PlayerInteraction selected
                && selected.state().mount != null
                && selected.state().mount == players.get(selected.state().uuid);
        result = (result + (mountMatches ? validTrueHash() : pendingFalseHash())) * thirdHashMultiplier();
        result = result + ((this.currentEntry != null && this.currentEntry == this.players.get(this.currentId)) ? selectedTrueHash() : entryFalseHash());
        result = result * firstHashMultiplier() + (this.activeId == null ? firstNullHash() : this.activeId.hashCode());
        result = result * secondHashMultiplier() + (this.pendingId == null ? secondNullHash() : this.pendingId.hashCode());
        result = result * thirdHashMultiplier() + (this.players == null ? firstNullHash() : this.players.hashCode());
        result = result * secondHashMultiplier() + (this.uuidOrder == null ? secondNullHash() : this.uuidOrder.hashCode());
        result = result * firstHashMultiplier() + (this.currentId == null ? secondNullHash() : this.currentId.hashCode());
        result = result * thirdHashMultiplier() + (this.currentEntry == null ? secondNullHash() : this.currentEntry.hashCode());
        result = result * secondHashMultiplier() + (this.linkGraph == null ? secondNullHash() : this.linkGraph.hashCode());
        result = result * firstHashMultiplier() + (this.timestampTracker == null ? thirdNullHash() : this.timestampTracker.hashCode());
        result = result * fourthHashMultiplier() + (this.viewState == null ? fourthNullHash() : this.viewState.hashCode());
        result = result * thirdHashMultiplier() + (this.interactionState == null ? firstNullHash() : this.interactionState.hashCode());
        result = result * secondHashMultiplier() + (this.entries == null ? firstNullHash() : this.entries.hashCode());
        result = result * secondHashMultiplier() + (this.trackedEntities == null ? fourthNullHash() : this.trackedEntities.hashCode());
        result = result * fourthHashMultiplier() + (this.itemSlots == null ? fourthNullHash() : this.itemSlots.hashCode());
        result = result * fourthHashMultiplier() + (this.teams == null ? secondNullHash() : this.teams.hashCode());
        result = result * secondHashMultiplier() + (this.teamRegistry == null ? fourthNullHash() : this.teamRegistry.hashCode());
        result = result * firstHashMultiplier() + (this.scoreboardRegistry == null ? fourthNullHash() : this.scoreboardRegistry.hashCode());
        result = result * fourthHashMultiplier() + (this.positionTracker == null ? thirdNullHash() : this.positionTracker.hashCode());
        java.util.Map<Integer, Boolean> mountMap = this.getMountMap();
        return result * secondHashMultiplier() + (mountMap == null ? firstNullHash() : mountMap.hashCode());
    }

    private java.util.Map<Integer, Boolean> getMountMap() {
        java.util.Map<Integer, Boolean> map = new HashMap<>();
        this.trackedEntities.forEach((k, v) -> this.putSameAccountFlag(map, k, v));
        return map;
    }

    private void putSameAccountFlag(java.util.Map<Integer, Boolean> map, Integer k, TrackedPlayer v) {
        map.put(k, v.mount != null && v.mount == this.players.get(v.uuid));
    }

    // -----------------------------------------------------------------------
    // Constants the obfuscator stored as dynamic constants; each is linked once and cached
    // -----------------------------------------------------------------------

    private static MethodHandle numberDecoder() {
        LinkageCell linked = LinkageCell.cells.get(1);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(1, MethodHandles.lookup().findStatic(ConstantDecoder.class, "a", numberDecoderType()), null);
            } catch (ReflectiveOperationException error) {
                linked = LinkageCell.keep(1, null, LinkageCell.failure(error));
            } catch (LinkageError error) {
                linked = LinkageCell.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType numberDecoderType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static String childKey() {
        LinkageCell linked = LinkageCell.cells.get(5);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(5,
                        LinkageCell.constant(stringDecoder(), MethodHandles.lookup(), "", String.class,
                        "", 1823243242), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(5, null, error);
            }
        }
        return (String) linked.get();
    }

    private static MethodHandle stringDecoder() {
        LinkageCell linked = LinkageCell.cells.get(6);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(6, MethodHandles.lookup().findStatic(ConstantDecoder.class, "a", stringDecoderType()), null);
            } catch (ReflectiveOperationException error) {
                linked = LinkageCell.keep(6, null, LinkageCell.failure(error));
            } catch (LinkageError error) {
                linked = LinkageCell.keep(6, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType stringDecoderType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, String.class, int.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String parentKey() {
        LinkageCell linked = LinkageCell.cells.get(7);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(7,
                        LinkageCell.constant(stringDecoder(), MethodHandles.lookup(), "", String.class,
                        "", -721332925), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(7, null, error);
            }
        }
        return (String) linked.get();
    }

    private static int maxLinkDepth() {
        LinkageCell linked = LinkageCell.cells.get(8);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(8,
                        LinkageCell.constant(numberDecoder(), MethodHandles.lookup(), "", int.class, 5275822435184702253L,
                        -1183407635), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(8, null, error);
            }
        }
        return (int) linked.get();
    }

    private static String firstSkippedLabel() {
        LinkageCell linked = LinkageCell.cells.get(9);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(9,
                        LinkageCell.constant(stringDecoder(), MethodHandles.lookup(), "", String.class,
                        "", 102981609), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(9, null, error);
            }
        }
        return (String) linked.get();
    }

    private static String secondSkippedLabel() {
        LinkageCell linked = LinkageCell.cells.get(10);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(10,
                        LinkageCell.constant(stringDecoder(), MethodHandles.lookup(), "", String.class,
                        "", -1611815215), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(10, null, error);
            }
        }
        return (String) linked.get();
    }

    private static int playerWorkWeight() {
        LinkageCell linked = LinkageCell.cells.get(11);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(11,
                        LinkageCell.constant(numberDecoder(), MethodHandles.lookup(), "", int.class, 6454905920706387371L,
                        572184061), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(11, null, error);
            }
        }
        return (int) linked.get();
    }

    private static String trackedEntryLabel() {
        LinkageCell linked = LinkageCell.cells.get(12);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(12,
                        LinkageCell.constant(stringDecoder(), MethodHandles.lookup(), "", String.class,
                        "", -1940596579), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(12, null, error);
            }
        }
        return (String) linked.get();
    }

    private static long sequenceStep() {
        LinkageCell linked = LinkageCell.cells.get(13);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(13,
                        LinkageCell.constant(numberDecoder(), MethodHandles.lookup(), "", long.class, 3693124395218561679L,
                        -1919435883), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(13, null, error);
            }
        }
        return (long) linked.get();
    }

    private static String activeEntryLabel() {
        LinkageCell linked = LinkageCell.cells.get(14);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(14,
                        LinkageCell.constant(stringDecoder(), MethodHandles.lookup(), "", String.class,
                        "", -1098769326), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(14, null, error);
            }
        }
        return (String) linked.get();
    }

    private static double firstStartCoordinate() {
        LinkageCell linked = LinkageCell.cells.get(15);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(15,
                        LinkageCell.constant(numberDecoder(), MethodHandles.lookup(), "", double.class, -2573556147968842595L,
                        -281424321), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(15, null, error);
            }
        }
        return (double) linked.get();
    }

    private static double secondStartCoordinate() {
        LinkageCell linked = LinkageCell.cells.get(16);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(16,
                        LinkageCell.constant(numberDecoder(), MethodHandles.lookup(), "", double.class, 752455759272458081L,
                        288122525), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(16, null, error);
            }
        }
        return (double) linked.get();
    }

    private static double thirdStartCoordinate() {
        LinkageCell linked = LinkageCell.cells.get(17);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(17,
                        LinkageCell.constant(numberDecoder(), MethodHandles.lookup(), "", double.class, 8147088264465981136L,
                        -1757209898), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(17, null, error);
            }
        }
        return (double) linked.get();
    }

    private static double fourthStartCoordinate() {
        LinkageCell linked = LinkageCell.cells.get(18);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(18,
                        LinkageCell.constant(numberDecoder(), MethodHandles.lookup(), "", double.class, 6468840363708547464L,
                        1483330560), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(18, null, error);
            }
        }
        return (double) linked.get();
    }

    private static long itemSequenceStep() {
        LinkageCell linked = LinkageCell.cells.get(19);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(19,
                        LinkageCell.constant(numberDecoder(), MethodHandles.lookup(), "", long.class, 501712115351619753L,
                        192489423), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(19, null, error);
            }
        }
        return (long) linked.get();
    }

    private static String newTeamLabel() {
        LinkageCell linked = LinkageCell.cells.get(20);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(20,
                        LinkageCell.constant(stringDecoder(), MethodHandles.lookup(), "", String.class, "",
                        -381783852), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(20, null, error);
            }
        }
        return (String) linked.get();
    }

    private static int fourthHashMultiplier() {
        LinkageCell linked = LinkageCell.cells.get(21);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(21,
                        LinkageCell.constant(numberDecoder(), MethodHandles.lookup(), "", int.class, 8083790993118214903L,
                        237143258), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(21, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int firstHashMultiplier() {
        LinkageCell linked = LinkageCell.cells.get(22);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(22,
                        LinkageCell.constant(numberDecoder(), MethodHandles.lookup(), "", int.class, 2101619415253452578L,
                        548288645), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(22, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int removedTrueHash() {
        LinkageCell linked = LinkageCell.cells.get(23);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(23,
                        LinkageCell.constant(numberDecoder(), MethodHandles.lookup(), "", int.class, -8103231759023467415L,
                        -379987607), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(23, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int removedFalseHash() {
        LinkageCell linked = LinkageCell.cells.get(24);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(24,
                        LinkageCell.constant(numberDecoder(), MethodHandles.lookup(), "", int.class, -2926386259420920926L,
                        -2014103535), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(24, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int selectedTrueHash() {
        LinkageCell linked = LinkageCell.cells.get(25);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(25,
                        LinkageCell.constant(numberDecoder(), MethodHandles.lookup(), "", int.class, -7321702518745417912L,
                        -370733650), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(25, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int selectedFalseHash() {
        LinkageCell linked = LinkageCell.cells.get(26);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(26,
                        LinkageCell.constant(numberDecoder(), MethodHandles.lookup(), "", int.class, -6495980165749344533L,
                        2120200296), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(26, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int sequenceHashShift() {
        LinkageCell linked = LinkageCell.cells.get(27);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(27,
                        LinkageCell.constant(numberDecoder(), MethodHandles.lookup(), "", int.class, 3203892941829086991L,
                        -1756609837), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(27, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int secondHashMultiplier() {
        LinkageCell linked = LinkageCell.cells.get(28);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(28,
                        LinkageCell.constant(numberDecoder(), MethodHandles.lookup(), "", int.class, 6740572537795881382L,
                        -1980267827), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(28, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int validTrueHash() {
        LinkageCell linked = LinkageCell.cells.get(29);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(29,
                        LinkageCell.constant(numberDecoder(), MethodHandles.lookup(), "", int.class, -5925325786611293313L,
                        -1184129603), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(29, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int thirdHashMultiplier() {
        LinkageCell linked = LinkageCell.cells.get(30);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(30,
                        LinkageCell.constant(numberDecoder(), MethodHandles.lookup(), "", int.class, -5585928746660050269L,
                        1283263171), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(30, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int pendingFalseHash() {
        LinkageCell linked = LinkageCell.cells.get(31);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(31,
                        LinkageCell.constant(numberDecoder(), MethodHandles.lookup(), "", int.class, 6993195279307024411L,
                        722933822), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(31, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int entryFalseHash() {
        LinkageCell linked = LinkageCell.cells.get(32);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(32,
                        LinkageCell.constant(numberDecoder(), MethodHandles.lookup(), "", int.class, -2364124314668856733L,
                        -1792831965), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(32, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int firstNullHash() {
        LinkageCell linked = LinkageCell.cells.get(33);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(33,
                        LinkageCell.constant(numberDecoder(), MethodHandles.lookup(), "", int.class, -701576615358460975L,
                        -1074613313), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(33, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int secondNullHash() {
        LinkageCell linked = LinkageCell.cells.get(34);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(34,
                        LinkageCell.constant(numberDecoder(), MethodHandles.lookup(), "", int.class, -5403829988724870658L,
                        190921125), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(34, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int thirdNullHash() {
        LinkageCell linked = LinkageCell.cells.get(35);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(35,
                        LinkageCell.constant(numberDecoder(), MethodHandles.lookup(), "", int.class, -2266269121657016875L,
                        662607477), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(35, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int fourthNullHash() {
        LinkageCell linked = LinkageCell.cells.get(36);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(36,
                        LinkageCell.constant(numberDecoder(), MethodHandles.lookup(), "", int.class, 7372582170611092941L,
                        -1688234232), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(36, null, error);
            }
        }
        return (int) linked.get();
    }

    // Holds a linked constant, or the error that linking it produced
    private static final class LinkageCell {

        final static AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(37);
        final Object value;
        final LinkageError error;

        LinkageCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static LinkageCell keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new LinkageCell(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                error = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(thrown.getMessage());
            }
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

}

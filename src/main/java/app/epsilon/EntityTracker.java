package app.epsilon;

import com.github.retrooper.packetevents.protocol.entity.data.EntityData;
import com.github.retrooper.packetevents.protocol.entity.type.EntityType;
import com.github.retrooper.packetevents.protocol.entity.type.EntityTypes;
import com.github.retrooper.packetevents.util.Vector3d;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

/**
 * One client's view of the entities the server sent it, as far as fishing bobbers need it: every
 * entity's type, each bobber's UUID, spawn data and metadata, the players in its player list, and
 * the positions at which bobbers caught something that the client still has to be told.
 */
final class EntityTracker {
    private final int selfId;
    private final PlayerState state;
    private final Map<Integer, EntityType> entities = new HashMap<>();
    private final Map<Integer, UUID> uuids = new HashMap<>();
    /**
     * What a bobber was spawned with (its entry's entity id is the spawn data: the owner's entity
     * id), and its metadata, entry by entry as the server last set each.
     */
    private final Map<Integer, TrackerEntry> bobbers = new HashMap<>();
    private final Set<UUID> players = new HashSet<>();
    private final Map<Integer, Vector3d> pending = new HashMap<>();

    EntityTracker(int selfId, PlayerState state) {
        this.selfId = selfId;
        this.state = state;
    }

    /**
     * Records an entity of any type but a bobber; the client's own entity is never tracked.
     */
    void addEntity(int id, UUID uuid, EntityType type) {
        if (id == selfId) {
            return;
        }
        removeEntity(id);
        entities.put(id, type);
        uuids.put(id, uuid);
    }

    /**
     * Records a bobber with its UUID and spawn data (its owner's entity id).
     */
    void spawnEntity(int id, Optional<UUID> uuid, int data) {
        removeEntity(id);
        entities.put(id, EntityTypes.FISHING_BOBBER);
        bobbers.put(id, new TrackerEntry(uuid, data));
        uuid.ifPresent(value -> uuids.put(id, value));
    }

    void removeEntity(int id) {
        entities.remove(id);
        uuids.remove(id);
        bobbers.remove(id);
        pending.remove(id);
    }

    void addPlayer(UUID uuid) {
        players.add(uuid);
    }

    void removePlayer(UUID uuid) {
        players.remove(uuid);
    }

    boolean hasNoEntities() {
        return entities.isEmpty();
    }

    /** The entity the server set the client's camera to; null while the client views from its own. */
    private Integer camera;

    /**
     * Follows a camera packet: the client's view moves to that entity, or back to its own.
     */
    void setCamera(int id) {
        camera = id == selfId ? null : id;
    }

    boolean isViewingSelf() {
        return camera == null;
    }

    /** The UUID the entity was spawned with; null for an unknown entity or one spawned without. */
    UUID uuidOf(int id) {
        return uuids.get(id);
    }

    boolean hasEntity(int id) {
        return entities.containsKey(id);
    }

    /**
     * Keeps the latest value of each metadata entry of a bobber; other entities' metadata is not
     * needed.
     */
    void updateMetadata(int id, List<EntityData<?>> metadata) {
        TrackerEntry bobber = bobbers.get(id);
        if (bobber != null) {
            for (EntityData<?> entry : metadata) {
                bobber.metadata.put(entry.getIndex(), entry);
            }
        }
    }

    /**
     * Notes where a bobber caught something, to be sent with its next pull.
     */
    void updatePosition(int id, Vector3d position) {
        if (bobbers.containsKey(id)) {
            pending.put(id, position);
        }
    }

    /**
     * A respawn takes the client to a new world view, so positions not sent yet no longer apply.
     */
    void clearPendingTicks() {
        pending.clear();
    }

    /**
     * Whether this client needs the bobber corrected: only the caught player moves itself, so only
     * its client pulls from a stale bobber position.
     */
    boolean needsCorrection(boolean viewerIsCaught) {
        return viewerIsCaught;
    }

    /**
     * The packets that move the bobber to where it caught before the client applies the pull: none
     * when it is no tracked bobber or no position waits for it.
     */
    List<PacketWrapper<?>> buildMoveUpdates(int id) {
        TrackerEntry bobber = bobbers.get(id);
        Vector3d position = pending.remove(id);
        if (bobber == null || position == null) {
            return List.of();
        }
        return FishingBobberTracker.createBobberPackets(id, bobber.uuid, position, bobber.entityId,
                List.copyOf(bobber.metadata.values()));
    }
}

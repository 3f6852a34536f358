/*
 * Maintains one EntityTracker per packet-events User and keeps it in step with the outgoing packet
 * stream. onPacketSend creates a user's tracker on a join-game packet and then feeds it spawn,
 * destroy, player-info, metadata, respawn and entity-status packets; onUserDisconnect drops it.
 * For an entity-status packet carrying the statusFishing value, the tracker builds replacement
 * packets, which onPacketSend returns for the caller to send. onPlayerFish pushes a hooked
 * bobber's current position into the trackers that filterTracked keeps, running each update on
 * that viewer's channel event loop. Several numeric constants are resolved lazily through
 * ConstantLinkage cells and cached, along with any error raised while resolving them.
 */
package app.epsilon;

import com.github.retrooper.packetevents.PacketEvents;
import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.netty.buffer.ByteBufHelper;
import com.github.retrooper.packetevents.netty.channel.ChannelHelper;
import com.github.retrooper.packetevents.protocol.entity.data.EntityData;
import com.github.retrooper.packetevents.protocol.entity.type.EntityType;
import com.github.retrooper.packetevents.protocol.entity.type.EntityTypes;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.packettype.PacketTypeCommon;
import com.github.retrooper.packetevents.protocol.player.User;
import com.github.retrooper.packetevents.util.Vector3d;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerDestroyEntities;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntityMetadata;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntityStatus;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerPlayerInfoRemove;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerPlayerInfoUpdate;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerSpawnEntity;

import io.netty.buffer.ByteBuf;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.Function;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.FishHook;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerFishEvent;

/** Keeps a per-user entity tracker fed from outgoing packets and fishing events. */
final class FishingBobberTracker {
    /**
     * Written by onPacketSend and onUserDisconnect, and read both on onPlayerFish's calling thread
     * and inside event-loop tasks, so the map must tolerate concurrent access.
     */
    private final Map<User, EntityTracker> trackers = new ConcurrentHashMap<>();

    /**
     * Acts only when the event reports a caught entity that is still the hook's hooked entity, and
     * only when the hook neither carries passengers nor rides anything.
     */
    void onPlayerFish(PlayerFishEvent event) {
        Entity caught = event.getCaught();
        if (event.getState() != PlayerFishEvent.State.CAUGHT_ENTITY) return;
        if (caught == null) return;

        FishHook hook = event.getHook();
        // equals is called on the non-null caught entity, so a hook with no hooked entity compares
        // false and returns here.
        if (!caught.equals(hook.getHookedEntity())) return;
        if (!hook.getPassengers().isEmpty() || hook.isInsideVehicle()) return;

        // The id and position are snapshotted now, on the event thread, and captured by the tasks
        // below, so every viewer receives the same position even though the tasks run later on
        // other threads.
        int id = hook.getEntityId();
        Location location = hook.getLocation();
        Vector3d position = new Vector3d(location.getX(), location.getY(), location.getZ());
        // LinkedHashMap keeps getTrackedBy's order, which filterTracked preserves.
        Map<Player, User> users = new LinkedHashMap<>();
        for (Player player : hook.getTrackedBy()) {
            User user = PacketEvents.getAPI().getPlayerManager().getUser(player);
            // Users without a channel are left out, because runInEventLoop below needs one.
            if (user != null && user.getChannel() != null)
                users.put(player, user);
        }
        // The caught entity is passed as the source, so needsCorrection receives true only when the viewer
        // is the caught player.
        for (Player player : filterTracked(caught, users.keySet(), viewer -> trackers.get(users.get(viewer)))) {
            User user = users.get(player);
            // The tracker is looked up again inside the task because the user may have
            // disconnected (entry removed) or rejoined (entry replaced) between filtering and
            // running; a null tracker means the update is dropped.
            ChannelHelper.runInEventLoop(user.getChannel(), () -> {
                EntityTracker tracker = trackers.get(user);
                if (tracker != null)
                    tracker.updatePosition(id, position);
            });
        }
    }

    /**
     * Returns, in input order, the players that have a tracker and whose tracker's needsCorrection returns
     * true; players without a tracker are dropped.
     */
    static List<Player> filterTracked(Object source, Collection<Player> players,
            Function<Player, EntityTracker> trackers) {
        List<Player> tracked = new ArrayList<>();
        for (Player player : players) {
            EntityTracker tracker = trackers.apply(player);
            // The null check comes first, so needsCorrection is never called for a player whose
            // lookup returns null.
            if (tracker != null && tracker.needsCorrection(player.equals(source)))
                tracked.add(player);
        }
        return tracked;
    }

    /**
     * Dispatches on packet type and returns an empty immutable list for every type except
     * ENTITY_STATUS, which can return the tracker's move updates. Cancelled packets never change
     * the tracker, apart from the call to buildMoveUpdates, so the tracker follows only what the
     * client actually receives.
     */
    List<PacketWrapper<?>> onPacketSend(User user, PlayerState state, PacketSendEvent event) {
        PacketTypeCommon type = event.getPacketType();
        boolean active = !event.isCancelled();
        // A join-game packet replaces any earlier tracker for the user, discarding everything
        // tracked before it and seeding the new one with the user's current entity id.
        if (type == PacketType.Play.Server.JOIN_GAME) {
            if (active)
                trackers.put(user, new EntityTracker(user.getEntityId(), state));
            return List.of();
        }

        EntityTracker tracker = trackers.get(user);
        // Before a join-game packet has been seen there is nothing to update.
        if (tracker == null) return List.of();
        if (type == PacketType.Play.Server.SPAWN_ENTITY) {
            if (active) handleSpawnEntity(user, event, tracker);
            return List.of();
        }

        if (type == PacketType.Play.Server.DESTROY_ENTITIES) {
            if (active) {
                // Reuses a wrapper that was already read for this packet; otherwise the packet is
                // parsed straight from the raw buffer.
                PacketWrapper<?> destroy = event.getLastUsedWrapper();
                if (destroy instanceof WrapperPlayServerDestroyEntities entities)
                    for (int id : entities.getEntityIds())
                        tracker.removeEntity(id);
                else {
                    // No wrapper was read yet; take the ids straight from the buffer.
                    ByteBuf payload = ((ByteBuf) event.getByteBuf()).duplicate();
                    for (int count = ByteBufHelper.readVarInt(payload); count > 0; count--)
                        tracker.removeEntity(ByteBufHelper.readVarInt(payload));
                }
            }
            return List.of();
        }

        if (type == PacketType.Play.Server.PLAYER_INFO_UPDATE) {
            if (active) handlePlayerInfoUpdate(user, event, tracker);
            return List.of();
        }
        if (type == PacketType.Play.Server.PLAYER_INFO_REMOVE) {
            if (active) {
                PacketWrapper<?> remove = event.getLastUsedWrapper();
                if (remove instanceof WrapperPlayServerPlayerInfoRemove typed)
                    for (UUID id : typed.getProfileIds())
                        tracker.removePlayer(id);
                else {
                    // Each profile id is read as two longs, most significant bits first, matching
                    // the UUID constructor.
                    ByteBuf payload = ((ByteBuf) event.getByteBuf()).duplicate();
                    for (int count = ByteBufHelper.readVarInt(payload); count > 0; count--)
                        tracker.removePlayer(new UUID(payload.readLong(), payload.readLong()));
                }
            }
            return List.of();
        }
        // Once the tracker holds no entities, metadata, respawn and status packets are all
        // ignored, so clearPendingTicks is not reached in that state.
        if (tracker.hasNoEntities()) return List.of();

        if (type == PacketType.Play.Server.ENTITY_METADATA) {
            if (!active) return List.of();
            PacketWrapper<?> update = event.getLastUsedWrapper();
            WrapperPlayServerEntityMetadata metadata;
            if (update instanceof WrapperPlayServerEntityMetadata typed)
                metadata = typed;
            else {
                // Only the leading varint entity id is read here, so a full parse is done only for
                // entities the tracker knows. The typed-wrapper branch has no such check.
                int id = ByteBufHelper.readVarInt(((ByteBuf) event.getByteBuf()).duplicate());
                if (!tracker.hasEntity(id)) return List.of();
                // The constructor arguments are placeholders that read() overwrites; the versions
                // and registry holder are set first because read() parses the buffer according to
                // them.
                metadata = new WrapperPlayServerEntityMetadata(0, List.of());
                metadata.setBuffer(((ByteBuf) event.getByteBuf()).duplicate());
                metadata.setClientVersion(user.getClientVersion());
                metadata.setServerVersion(event.getServerVersion());
                metadata.setRegistryHolder(user);
                metadata.read();
            }
            tracker.updateMetadata(metadata.getEntityId(), metadata.getEntityMetadata());
            return List.of();
        }
        if (type == PacketType.Play.Server.RESPAWN) {
            // A respawn clears the tracker's pending ticks.
            if (active) tracker.clearPendingTicks();
            return List.of();
        }
        if (type != PacketType.Play.Server.ENTITY_STATUS) return List.of();

        // A raw status packet is laid out as a fixed four-byte entity id followed by a single
        // status byte, not as varints.
        PacketWrapper<?> status = event.getLastUsedWrapper();
        int target;
        int value;
        if (status instanceof WrapperPlayServerEntityStatus typed) {
            target = typed.getEntityId();
            value = typed.getStatus();
        } else {
            ByteBuf payload = ((ByteBuf) event.getByteBuf()).duplicate();
            target = payload.readInt();
            value = payload.readByte();
        }
        // Any status other than the value from statusFishing produces no packets.
        if (value != statusFishing()) return List.of();
        // buildMoveUpdates runs even when the packet is cancelled; only whether its packets are
        // returned depends on active.
        List<PacketWrapper<?>> updates = tracker.buildMoveUpdates(target);
        return active ? updates : List.of();
    }

    /**
     * Event-loop tasks queued by onPlayerFish for this user afterwards find no tracker and do
     * nothing.
     */
    void onUserDisconnect(User user) {
        trackers.remove(user);
    }

    /**
     * Bobbers go to spawnEntity together with the spawn packet's data field; every other type is
     * recorded through addEntity with its id, UUID and type.
     */
    private static void handleSpawnEntity(User user, PacketSendEvent event, EntityTracker tracker) {
        PacketWrapper<?> spawn = event.getLastUsedWrapper();
        WrapperPlayServerSpawnEntity entity;
        if (spawn instanceof WrapperPlayServerSpawnEntity typed)
            entity = typed;
        else {
            ByteBuf payload = ((ByteBuf) event.getByteBuf()).duplicate();
            int id = ByteBufHelper.readVarInt(payload);
            UUID uuid = new UUID(payload.readLong(), payload.readLong());
            // The raw type id is mapped through the server version converted to a client version,
            // because the buffer holds the id as the server wrote it.
            EntityType type = EntityTypes.getById(event.getServerVersion().toClientVersion(),
                    ByteBufHelper.readVarInt(payload));
            if (type != EntityTypes.FISHING_BOBBER) {
                tracker.addEntity(id, uuid, type);
                return;
            }
            // Only bobbers need the full packet, so only they get a wrapper read.
            entity = new WrapperPlayServerSpawnEntity(0, Optional.empty(),
                    type, Vector3d.zero(), floatA(), floatB(), floatC(), 0, Optional.empty());
            entity.setBuffer(((ByteBuf) event.getByteBuf()).duplicate());
            entity.setClientVersion(user.getClientVersion());
            entity.setServerVersion(event.getServerVersion());
            entity.setRegistryHolder(user);
            entity.read();
        }
        // The type is checked again because a wrapper taken from the event may hold any entity
        // type; its Optional UUID becomes null for addEntity when absent.
        if (entity.getEntityType() == EntityTypes.FISHING_BOBBER)
            tracker.spawnEntity(entity.getEntityId(), entity.getUUID(), entity.getData());
        else
            tracker.addEntity(entity.getEntityId(), entity.getUUID().orElse(null), entity.getEntityType());
    }

    /**
     * Records the profile id of each entry in a player-info update whose action set includes
     * ADD_PLAYER; other updates change nothing.
     */
    private static void handlePlayerInfoUpdate(User user, PacketSendEvent event, EntityTracker tracker) {
        PacketWrapper<?> packet = event.getLastUsedWrapper();
        WrapperPlayServerPlayerInfoUpdate update;
        if (packet instanceof WrapperPlayServerPlayerInfoUpdate typed)
            update = typed;
        else {
            // The leading byte is tested against the 0x01 bit before any full parse. For example,
            // a byte of 0x06 returns here, while 0x07 goes on to read the packet, where the
            // ADD_PLAYER check below decides.
            int actions = ((ByteBuf) event.getByteBuf()).duplicate().readByte();
            if ((actions & 0x01) == 0) return;
            update = new WrapperPlayServerPlayerInfoUpdate(EnumSet.noneOf(
                    WrapperPlayServerPlayerInfoUpdate.Action.class), List.of());
            update.setBuffer(((ByteBuf) event.getByteBuf()).duplicate());
            update.setClientVersion(user.getClientVersion());
            update.setServerVersion(event.getServerVersion());
            update.setRegistryHolder(user);
            update.read();
        }
        // The typed-wrapper path reaches here without the bit test, so the action set is checked
        // in both cases.
        if (!update.getActions().contains(
                WrapperPlayServerPlayerInfoUpdate.Action.ADD_PLAYER)) return;
        for (WrapperPlayServerPlayerInfoUpdate.PlayerInfo entry : update.getEntries())
            tracker.addPlayer(entry.getProfileId());
    }

    /**
     * Builds a destroy, a spawn and a metadata packet for the same id, in that order, so the
     * client first drops its copy of the entity and then re-creates it at the given position with
     * zero velocity, the given data value and the given metadata. The rotation values come from
     * floatC, floatD and floatA.
     */
    static List<PacketWrapper<?>> createBobberPackets(int id, Optional<UUID> uuid,
            Vector3d position, int data, List<EntityData<?>> metadata) {
        return List.of(
                new WrapperPlayServerDestroyEntities(id),
                new WrapperPlayServerSpawnEntity(id, uuid, EntityTypes.FISHING_BOBBER,
                        position, floatC(), floatD(), floatA(), data, Optional.of(Vector3d.zero())),
                new WrapperPlayServerEntityMetadata(id, metadata));
    }

    /**
     * Both values are resolved during class initialization; if resolution fails, the cached
     * LinkageError is thrown from the initializer. The byte cast keeps only the low eight bits of
     * the resolved int.
     */
    private static final int SEED = seedValue();
    private static final byte SEED_MASK = (byte) seedMaskValue();

    /**
     * Each accessor below follows the same pattern on its own cell. If the cell is empty, it
     * resolves the value through constant() with the bootstrap handle, a lookup, a name, the
     * result type and two numeric arguments passed through unchanged, then stores either the
     * result or the LinkageError. Only LinkageError is cached; any other Error propagates, and the
     * next call tries again.
     */
    private static int seedValue() {
        ConstantLinkage linked = ConstantLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(0,
                        ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "b",
                                int.class, 2070818535204284390L,
                                -1481423153), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(0, null, error);
            }
        }
        // The cast unboxes the stored object as an Integer.
        return (int) linked.get();
    }

    /** Caches each resolved constant, or the error that resolving it raised, in its own cell. */
    private static final class ConstantLinkage {
        /**
         * Fixed at 12 cells, so a cell index of 12 or more throws IndexOutOfBoundsException.
         */
        private static final AtomicReferenceArray<ConstantLinkage> cells =
                new AtomicReferenceArray<>(12);

        private final Object value;

        /**
         * When this is set, get rethrows it instead of returning a value.
         */
        final LinkageError error;

        private ConstantLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet installs an entry only into an empty cell, so when two threads race, the
         * first write wins. Both callers then return whatever the cell holds, so they see the same
         * outcome.
         */
        private static ConstantLinkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new ConstantLinkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null)
                throw error;
            return value;
        }

        /**
         * Invokes the bootstrap with all arguments and requires the result to be a CallSite whose
         * target type equals the third argument. Errors pass through unchanged, and any other
         * throwable is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object result = bootstrap.invokeWithArguments(arguments);
                if (!(result instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) result).getTarget().type().equals(arguments[2]))
                    throw new WrongMethodTypeException();
                return result;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Rejects a bootstrap that takes fewer than two parameters or whose first parameter is not
         * Lookup. The bootstrap's result then goes through an identity handle for the class in the
         * third argument, which converts it to that type. For example, with float.class a Float
         * result comes back boxed, while a result of another type or null fails, and that failure
         * is wrapped in BootstrapMethodError.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) arguments[2])
                        .invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * If the cause is already a LinkageError, it is returned as is. Otherwise the exception is
         * mapped to the matching error: IllegalAccessException to IllegalAccessError,
         * NoSuchMethodException to NoSuchMethodError, NoSuchFieldException to NoSuchFieldError,
         * and anything else to IncompatibleClassChangeError. The message is kept, and the cause is
         * set to the original cause, or to the exception itself when it has none.
         */
        static LinkageError failure(ReflectiveOperationException exception) {
            if (exception.getCause() instanceof LinkageError caused)
                return caused;
            LinkageError result = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException)
                result = new IllegalAccessError(exception.getMessage());
            if (exception instanceof NoSuchMethodException)
                result = new NoSuchMethodError(exception.getMessage());
            if (exception instanceof NoSuchFieldException)
                result = new NoSuchFieldError(exception.getMessage());
            result.initCause(exception.getCause() == null ? exception : exception.getCause());
            return result;
        }

        /**
         * Rethrows any throwable without declaring it, because the cast to T is erased, and never
         * returns normally. The return type lets a caller write throw pass(t).
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }

    /**
     * Looks up the static method a on ConstantDecoder with the type from bootstrapType and caches
     * the handle in cell 1. Reflective failures are turned into LinkageErrors by failure() and
     * cached, so every later call rethrows the same error.
     */
    private static MethodHandle bootstrapHandle() {
        ConstantLinkage cached = ConstantLinkage.cells.get(1);

        if (cached == null) {
            try {
                cached = ConstantLinkage.keep(1,
                        MethodHandles.lookup().findStatic(ConstantDecoder.class, "a", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                cached = ConstantLinkage.keep(1, null, ConstantLinkage.failure(error));
            } catch (LinkageError error) {
                cached = ConstantLinkage.keep(1, null, error);
            }
        }

        return (MethodHandle) cached.get();
    }

    /**
     * The (Lookup, String, Class, long, int) shape matches the arguments each accessor passes,
     * with Lookup first, so the parameter check in constant() passes.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class<?>[]{
                MethodHandles.Lookup.class,
                String.class,
                Class.class,
                long.class,
                int.class
        };

        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Uses cell 2 and the same resolve-and-cache pattern as seedValue.
     */
    private static int seedMaskValue() {
        ConstantLinkage linked = ConstantLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(2,
                        ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "c",
                                int.class, 5768835258508861656L,
                                -1547566292), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(2, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Uses cell 7 and is compared against the status value in onPacketSend.
     */
    private static int statusFishing() {
        ConstantLinkage linked = ConstantLinkage.cells.get(7);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(7,
                        ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "b",
                                int.class, 8643623238931280137L,
                                -2027167478), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(7, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Uses cell 8; the (float) cast unboxes the stored object as a Float, and the accessors below
     * do the same with cells 9, 10 and 11.
     */
    private static float floatA() {
        ConstantLinkage linked = ConstantLinkage.cells.get(8);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(8,
                        ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a",
                                float.class, 7287805093470431495L,
                                -470418867), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(8, null, error);
            }
        }
        return (float) linked.get();
    }

    private static float floatB() {
        ConstantLinkage linked = ConstantLinkage.cells.get(9);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(9,
                        ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "b",
                                float.class, -3051612019941586300L,
                                924909761), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(9, null, error);
            }
        }
        return (float) linked.get();
    }

    private static float floatC() {
        ConstantLinkage linked = ConstantLinkage.cells.get(10);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(10,
                        ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "c",
                                float.class, -7441091952356919649L,
                                -638104437), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(10, null, error);
            }
        }
        return (float) linked.get();
    }

    private static float floatD() {
        ConstantLinkage linked = ConstantLinkage.cells.get(11);
        if (linked == null) {
            try {
                linked = ConstantLinkage.keep(11,
                        ConstantLinkage.constant(bootstrapHandle(), MethodHandles.lookup(), "d",
                                float.class, -1535408685773852244L,
                                940141656), null);
            } catch (LinkageError error) {
                linked = ConstantLinkage.keep(11, null, error);
            }
        }
        return (float) linked.get();
    }

}

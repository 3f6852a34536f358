package app.epsilon;

import com.github.retrooper.packetevents.PacketEvents;
import com.github.retrooper.packetevents.protocol.player.User;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.BiConsumer;

public final class PlayerTracker {

    private final Map<User, PlayerContext> sessions = new ConcurrentHashMap<>();
    private final Map<User, PendingUser> pendingLoads = new ConcurrentHashMap<>();
    private final Set<User> bypassUsers = ConcurrentHashMap.newKeySet();
    private final StateRegistry store;
    private final Set<User> trackedUsers = ConcurrentHashMap.newKeySet();
    private final List<PlayerListener> listeners = new CopyOnWriteArrayList<>();

    public PlayerTracker(StateRegistry store) {
        this.store = store;
    }

    public void addListener(PlayerListener listener) {
        listeners.add(listener);
    }

    public void close() {
        for (PlayerListener listener : listeners) {
            listener.close();
        }
    }

    public void setBypass(User user, boolean bypass) {
        if (bypass) {
            bypassUsers.add(user);
        } else {
            bypassUsers.remove(user);
        }
    }

    public boolean isBypassed(User user) {
        return bypassUsers.contains(user);
    }

    public AccessLevel getUserState(User user) {
        AccessLevel stored = store.getState(user.getUUID());
        return isBypassed(user) ? stored.bypassed() : stored;
    }

    public AccessLevel getUserStateById(UUID uuid) {
        for (User user : sessions.keySet()) {
            if (uuid.equals(user.getUUID())) {
                return getUserState(user);
            }
        }
        return store.getState(uuid);
    }

    public void track(User user) {
        trackedUsers.add(user);
    }

    public boolean isTracked(User user) {
        return trackedUsers.contains(user);
    }

    public PlayerContext openSession(User user, int entityId, PacketPayload payload) {
        PlayerContext session = sessions.get(user);
        if (session != null) {
            applyAction(session, user, payload);
            return session;
        }

        PendingUser pending = pendingLoads.computeIfAbsent(user, u -> new PendingUser(this));
        pending.queue(payload);

        UUID uuid = user.getUUID();
        String name = user.getName();
        Identity identity;
        if (uuid == null || name == null || name.isEmpty() || entityId < 0) {
            identity = null;
        } else {
            int protocolVersion = PacketEvents.getAPI().getServerManager().getVersion().getProtocolVersion();
            ClientFeatures features = ClientFeatures.EMPTY.with(ClientFeature.BASE);
            identity = new Identity(entityId, protocolVersion, uuid, name, Kind3.DEFAULT, features);
        }
        if (identity == null) {
            return null;
        }

        PlayerContext created = new PlayerContext(identity);
        sessions.put(user, created);
        pendingLoads.remove(user);
        for (PlayerListener listener : listeners) {
            listener.onOpen(created, user);
        }
        PacketPayload openCommit = PacketPayload.of(openCommitId(), EventType.OPEN, openCommitFlags(), EventSource.INTERNAL);
        created.apply(openCommit);
        notifyListeners(created, user, openCommit);
        pending.flush(created, user);
        return created;
    }

    public PlayerContext closeSession(User user) {
        PlayerContext session = removeSession(user);
        if (session == null) {
            return null;
        }
        PacketPayload closeCommit = PacketPayload.of(closeCommitId(), EventType.CLOSE, closeCommitFlags(), EventSource.INTERNAL);
        try {
            session.apply(closeCommit);
            notifyListeners(session, user, closeCommit);
        } finally {
            for (PlayerListener listener : listeners) {
                try {
                    listener.onClose(session, user);
                } catch (RuntimeException ignored) {
                }
            }
        }
        return session;
    }

    public PlayerContext removeSession(User user) {
        pendingLoads.remove(user);
        bypassUsers.remove(user);
        trackedUsers.remove(user);
        return sessions.remove(user);
    }

    public void cancelPending(User user) {
        pendingLoads.remove(user);
    }

    public PlayerContext getSession(User user) {
        return sessions.get(user);
    }

    public void dispatchBatch(PlayerContext session, List diffs) {
        if (diffs.isEmpty()) {
            return;
        }
        for (PlayerListener listener : listeners) {
            try {
                listener.onBatch(session, diffs);
            } catch (RuntimeException ignored) {
            }
        }
    }

    public void forEachSession(BiConsumer action) {
        sessions.forEach(action);
    }

    private void applyAction(PlayerContext session, User user, PacketPayload payload) {
        try {
            session.apply(payload);
        } finally {
            notifyListeners(session, user, payload);
        }
    }

    private void notifyListeners(PlayerContext session, User user, PacketPayload payload) {
        for (PlayerListener listener : listeners) {
            try {
                listener.onAction(session, user, payload);
            } catch (RuntimeException ignored) {
            }
        }
    }

    private static MethodHandle bootstrap() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(ConstantResolver.class, "a", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static long openCommitId() {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5,
                        Linkage.constant(bootstrap(), MethodHandles.lookup(), "", long.class, 4000551083136709418L,
                        -308118941), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        return (long) linked.get();
    }

    private static int openCommitFlags() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6,
                        Linkage.constant(bootstrap(), MethodHandles.lookup(), "", int.class, 4341876868685607205L,
                        -412360233), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        return (int) linked.get();
    }

    private static long closeCommitId() {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7,
                        Linkage.constant(bootstrap(), MethodHandles.lookup(), "", long.class, -3674672962642089176L,
                        -1194356162), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        return (long) linked.get();
    }

    private static int closeCommitFlags() {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8,
                        Linkage.constant(bootstrap(), MethodHandles.lookup(), "", int.class, -5999875358699856122L,
                        -705471326), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        return (int) linked.get();
    }

    // Resolves bootstrap constants lazily and caches either the value or the linkage failure per cell.
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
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

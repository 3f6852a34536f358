/*
 * Builds a read-only map of packetevents registries from registry-data payloads read through a
 * ByteInput, and serves it to packetevents through getRegistry. fromSnapshot decodes each payload,
 * merges payloads that share a registry key, turns every key SynchronizedRegistriesHandler knows
 * into a registry, then decodes the pending payloads into entries. get packs the input and both
 * payload lists into an array that deserialize feeds back into fromSnapshot, so the two must agree
 * on slot layout. Several int and String values come from bootstrap method handles, linked on
 * first use and cached per cell in CallSiteCache.
 */
package app.epsilon;

import com.github.retrooper.packetevents.protocol.player.ClientVersion;
import com.github.retrooper.packetevents.resources.ResourceLocation;
import com.github.retrooper.packetevents.util.mappings.IRegistry;
import com.github.retrooper.packetevents.util.mappings.IRegistryHolder;
import com.github.retrooper.packetevents.util.mappings.SynchronizedRegistriesHandler;
import com.github.retrooper.packetevents.wrapper.configuration.server.WrapperConfigServerRegistryData;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

final class RegistrySet implements IRegistryHolder, Lazy {
    /**
     * Shared instance with no registries and a null session; deserialize returns it for a null
     * slot 0, and it also serves as the fallback there.
     */
    static final RegistrySet EMPTY = new RegistrySet(Map.of());
    /**
     * Registry key to registry, made unmodifiable by Map.copyOf at the end of fromSnapshot.
     */
    private Map registries;
    List entries = List.of();
    /**
     * Kept only so get can hand the same input back to deserialize.
     */
    private ByteInput session;
    /**
     * The payload lists are stored as given so a snapshot can rebuild this set by decoding them
     * again.
     */
    private List registryData = List.of();
    private List rawEntries = List.of();

    private RegistrySet(Map registries) {
        this.registries = registries;
    }

    static RegistrySet fromSnapshot(ByteInput input, Decision decision, final RegistrySet fallback) {
        // An empty decision reuses the fallback's map and, below, its payload list, so it inherits
        // the fallback's registries; otherwise a fresh map is filled from the decoded payloads.
        var result = new RegistrySet(decision.entries().isEmpty() ? fallback.registries : new HashMap<>());
        result.session = input;
        List registryData;
        // Both branches assign registryData before any exit from this block, so the guard calls
        // only decide whether the trailing loop runs, not which list is kept.
        select: {
            if (decision.entries().isEmpty()) {
                if (branchGuard() == 0) {
                    while (true) {
                        if (loopGuard() == 0) {
                            break;
                        }
                    }
                }
                registryData = fallback.registryData;
            } else {
                registryData = decision.entries();
                if (exitGuard() != 0) {
                    break select;
                }
            }
            while (true) {
                if (branchGuard() == 0) {
                    break;
                }
            }
        }
        result.registryData = registryData;
        result.rawEntries = decision.pending();
        Map<ResourceLocation, WrapperConfigServerRegistryData> deserializedData = new LinkedHashMap<>();
        for (PacketPayload state : decision.entries()) {
            // A blank wrapper is passed in; the merge below keys on the key the returned wrapper
            // reports, not on the one it was created with.
            var data = PacketUtil.readPacket(new WrapperConfigServerRegistryData(new ResourceLocation(placeholderKey()), List.of()), input, state, result);
            // Payloads with the same key are concatenated in arrival order onto the first wrapper,
            // e.g. 3 then 2 elements give one wrapper with 5; LinkedHashMap keeps first-seen key
            // order.
            deserializedData.merge(data.getRegistryKey(), data, (a, b) -> {
                List elements = new ArrayList<>(a.getElements());
                elements.addAll(b.getElements());
                a.setElements(elements);
                return a;
            });
        }
        deserializedData.forEach((registryName, data) -> {
            final var reg = SynchronizedRegistriesHandler.getRegistryEntry(registryName);
            // Keys that SynchronizedRegistriesHandler does not know are skipped, so their elements
            // are dropped.
            if (reg != null) {
                if (branchGuard() == 0) {
                    while (true) {
                        if (loopGuard() == 0) {
                            break;
                        }
                    }
                }
                result.registries.put(registryName, reg.createFromElements(data.getElements(), data));
                // Returning here ends only this key's lambda call after the put, skipping the loop
                // below; forEach continues with the next key.
                if (exitGuard() != 0) {
                    return;
                }
            }
            while (true) {
                if (tailGuard() == 0) {
                    break;
                }
            }
        });
        // Freezes the map, so any later put fails; Map.copyOf also rejects null keys or values.
        result.registries = Map.copyOf(result.registries);
        // Runs after the registries are frozen, so any lookup through result while decoding sees
        // the complete map.
        result.entries = decision.pending().stream().map(s -> EntryDecoder.decode(input, s, result, null)).toList();
        return result;
    }

    @Override
    public Object get() {
        // Slot 0 holds the input, slot 1 the registry payloads, and the pending payloads go to
        // writePendingIndex; deserialize reads that slot with readPendingIndex, so those indices
        // and snapshotSize must agree for a round trip.
        Object[] result = new Object[snapshotSize()];
        result[0] = this.session;
        result[1] = this.registryData;
        result[writePendingIndex()] = this.rawEntries;
        return result;
    }

    public static RegistrySet deserialize(Object data) {
        Object[] state = (Object[]) data;
        // EMPTY's own snapshot has a null slot 0, so it round-trips back to the same EMPTY
        // instance.
        if (state[0] == null) {
            return RegistrySet.EMPTY;
        } else {
            List<PacketPayload> entries = (List<PacketPayload>)state[1];
            List<PacketPayload> rawEntries = (List<PacketPayload>)state[readPendingIndex()];
            // The stored lists become the decision with an empty option list; because EMPTY is the
            // fallback, an empty slot 1 yields no registries.
            return RegistrySet.fromSnapshot((ByteInput)state[0], new Decision(new NodeList(List.of()), entries, rawEntries), RegistrySet.EMPTY);
        }
    }

    public IRegistry getRegistry(ResourceLocation registryId, ClientVersion clientVersion) {
        // clientVersion is ignored; an unknown id yields null.
        return (IRegistry) this.registries.get(registryId);
    }

    /**
     * Each accessor below reads its own cell, links the value on first call and caches it; a
     * LinkageError is cached too, so every later call rethrows that same error.
     */
    private static int branchGuard() {
        CallSiteCache linked = CallSiteCache.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(0,
                        CallSiteCache.constant(intBootstrap(), MethodHandles.lookup(), "", int.class, -7556446691391389842L,
                        -1724035069), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(0, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Resolves the static method a on ConstantBootstrap with the int-bootstrap type; reflective
     * failures are turned into LinkageErrors by failure before being cached.
     */
    private static MethodHandle intBootstrap() {
        CallSiteCache linked = CallSiteCache.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(ConstantBootstrap.class, "a", intBootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteCache.keep(1, null, CallSiteCache.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType intBootstrapType() {
        // Lookup, name, requested type, a long and an int, matching the arguments the int
        // accessors pass to constant.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static int loopGuard() {
        CallSiteCache linked = CallSiteCache.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(2,
                        CallSiteCache.constant(intBootstrap(), MethodHandles.lookup(), "", int.class, 6521187131010850324L,
                        -8965114), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(2, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int exitGuard() {
        CallSiteCache linked = CallSiteCache.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(3,
                        CallSiteCache.constant(intBootstrap(), MethodHandles.lookup(), "", int.class, -8632664465180931002L,
                        472486454), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(3, null, error);
            }
        }
        return (int) linked.get();
    }

    private static String placeholderKey() {
        CallSiteCache linked = CallSiteCache.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(4,
                        CallSiteCache.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class,
                        "", -254692864), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(4, null, error);
            }
        }
        return (String) linked.get();
    }

    private static MethodHandle stringBootstrap() {
        CallSiteCache linked = CallSiteCache.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(5, MethodHandles.lookup().findStatic(ConstantBootstrap.class, "a", stringBootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteCache.keep(5, null, CallSiteCache.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(5, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType stringBootstrapType() {
        // Same layout as the int form, but with a String argument in place of the long and a
        // String result.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, String.class, int.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static int tailGuard() {
        CallSiteCache linked = CallSiteCache.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(6,
                        CallSiteCache.constant(intBootstrap(), MethodHandles.lookup(), "", int.class, -7334202787153429152L,
                        -2079989977), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(6, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int snapshotSize() {
        CallSiteCache linked = CallSiteCache.cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(7,
                        CallSiteCache.constant(intBootstrap(), MethodHandles.lookup(), "", int.class, -3600273902007584988L,
                        1175704535), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(7, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int writePendingIndex() {
        CallSiteCache linked = CallSiteCache.cells.get(8);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(8,
                        CallSiteCache.constant(intBootstrap(), MethodHandles.lookup(), "", int.class, 5680796793616726467L,
                        130963448), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(8, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int readPendingIndex() {
        CallSiteCache linked = CallSiteCache.cells.get(9);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(9,
                        CallSiteCache.constant(intBootstrap(), MethodHandles.lookup(), "", int.class, -8016592138634832866L,
                        -1884535721), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(9, null, error);
            }
        }
        return (int) linked.get();
    }

    // Holds each lazily linked value, or the linkage error it failed with, in its own cell.
    private static final class CallSiteCache {
        /**
         * Ten cells, indices 0 through 9, one per accessor method above.
         */
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(10);
        final Object value;
        /**
         * Non-null only for a cell whose linking failed, in which case value is null.
         */
        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCache keep(int cell, Object value, LinkageError error) {
            // If two threads link the same cell at once, only the first store wins and both return
            // the stored cell, so every caller sees one value or one error.
            cells.compareAndSet(cell, null, new CallSiteCache(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Requires the bootstrap to return a CallSite whose target type equals arguments[2]; other
         * Errors pass through unchanged and any other throwable is wrapped in
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite site)) {
                    throw new ClassCastException();
                }
                if (!site.getTarget().type().equals(arguments[2])) {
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
                // The bootstrap must take at least two parameters with a Lookup first, matching
                // the argument order the accessors use.
                if (bootstrap.type().parameterCount() < 2 ||
                        bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // arguments[2] is the requested type, so the identity handle converts the
                // bootstrap's result to it, unboxing for int.class; a wrong or null result fails
                // there and is wrapped in BootstrapMethodError below.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // An existing LinkageError cause is returned as is; otherwise the exception type picks
            // the error, e.g. a NoSuchMethodException without a cause becomes a NoSuchMethodError
            // whose cause is that exception.
            if (thrown.getCause() instanceof LinkageError linkage) {
                return linkage;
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

        /**
         * The erased cast lets any Throwable, checked ones included, leave without being declared;
         * the return type lets a caller write throw pass(t).
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}

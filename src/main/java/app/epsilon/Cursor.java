/*
 * Steps a value forward through a Kernel one index at a time, keeping the value at index, its
 * Transform2 key and a memoized next step. evaluate computes that next step lazily and caches it.
 * advanceTo consumes cached steps into lastValue and key, clears the caches and raises index, and
 * jumps ahead once a step leaves both value and key unchanged. Both methods also branch on int
 * constants that private gate methods load once through a bootstrap method handle and keep in a
 * static slot array.
 */
package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

final class Cursor {

    final Kernel source;
    int index;
    Object lastValue;
    /**
     * Value for index + 1, where null means not computed yet; a kernel that returns null is
     * therefore recomputed, and reported again, on every evaluate.
     */
    Object cachedResult;
    /**
     * Key paired with lastValue; null skips both the key transform in evaluate and the sameBox
     * check in advanceTo.
     */
    Transform2 key;
    Transform2 cachedKey;

    int generation;

    Cursor(Kernel source, int index, Object lastValue, Transform2 key) {
        this.source = source;
        this.index = index;
        this.lastValue = lastValue;
        this.key = key;
    }

    // The block positions that Checks keeps pending against this view; null when none are.
    private PositionSet worldAccess;
    // Branches whose views carry different timestamps are never merged.
    long timestamp;

    PositionSet getWorldAccess() {
        return worldAccess;
    }

    void setWorldAccess(PositionSet worldAccess) {
        this.worldAccess = worldAccess;
    }

    /** Packs a block position as x (26 bits), z (26 bits) and y (12 bits), like ReachRegion. */
    static long packLocal(int x, int y, int z) {
        // For x=1, y=2, z=3 this gives (1<<38) | (3<<12) | 2 = 274877919234. The masks wrap values
        // outside each signed width, so y=2048 keeps only bit 11 and unpacks as -2048.
        return ((long) x & 0x3FFFFFFL) << 38 | ((long) z & 0x3FFFFFFL) << 12 | (long) y & 0xFFFL;
    }

    static int unpackX(long packed) {
        return (int) (packed >> 38);
    }

    static int unpackY(long packed) {
        // Moving the low 12 bits to the top and back sign-extends them, so y reads back in
        // -2048..2047.
        return (int) (packed << 52 >> 52);
    }

    static int unpackZ(long packed) {
        return (int) (packed << 26 >> 38);
    }

    /**
     * Computes the step after index at most once. The first call reports 1 to the tracker, derives
     * cachedKey from key if needed and stores source.apply's result; later calls return that
     * result until advanceTo clears it.
     */
    Object evaluate(Transform4 transform, ChangeTracker tracker) {
        if (cachedResult == null) {
            // The gate calls only decide whether these empty loops repeat, and they change no
            // field; a gate whose load failed rethrows its LinkageError here.
            if (firstGate() == 0) do {
            } while (secondGate() != 0);
            tracker.reportCount(1);
            if (key != null) {
                if (thirdGate() == 0) do {
                } while (secondGate() != 0);
                if (cachedKey == null) {
                    if (thirdGate() == 0) do {
                    } while (firstGate() != 0);
                    cachedKey = transform.apply(key);
                }
            }
            cachedResult = source.apply(transform, lastValue, key, cachedKey);
            // Both exits return cachedResult; the gate only decides whether the trailing loop
            // runs.
            if (fourthGate() != 0)
                return cachedResult;
        }

        do {
        } while (fourthGate() != 0);
        return cachedResult;
    }

    /**
     * Returns the value at newIndex. Each loop step consumes evaluate's result into lastValue and
     * key. The final step stays cached, so index ends at newIndex - 1 and a repeat call recomputes
     * nothing. Example: going from index 0 to 5 with every step changed computes five steps; if
     * the first step is unchanged, index jumps to 4 and only two are computed. A newIndex below
     * index runs no step and returns the step after index.
     */
    Object advanceTo(int newIndex, Transform4 transform, ChangeTracker tracker) {
        while (index + 1 < newIndex) {
            Object newValue = evaluate(transform, tracker);
            Transform2 newKey = cachedKey;
            // A step counts as unchanged only when source.matches accepts the values and, if a key
            // exists, TransformChain.sameBox accepts the old and new keys.
            boolean unchanged = source.matches(lastValue, newValue) && (key == null || TransformChain.sameBox(key, newKey));
            boolean noCross = unchanged;
            lastValue = newValue;
            key = newKey;
            cachedKey = null;
            cachedResult = null;
            index++;
            // once a step changes nothing, jump straight to the step before the target
            if (noCross) {
                index = newIndex - 1;
            }
        }
        Object result;
        if (newIndex == index) {
            if (thirdGate() == 0) do {
            } while (secondGate() != 0);
            result = lastValue;
        } else {
            result = evaluate(transform, tracker);
            if (fourthGate() != 0)
                return result;
        }

        do {
        } while (firstGate() != 0);
        return result;
    }

    // Each gate loads an int constant through the bootstrap method once and caches the value or the failure.
    private static int firstGate() {
        LinkCell linked = LinkCell.cells.get(0);
        // A null slot means not loaded yet; threads racing here may each call the bootstrap, but
        // keep stores only the first result.
        if (linked == null) {
            try {
                linked = LinkCell.keep(0, LinkCell.constant(bootstrapHandle(), MethodHandles.lookup(), "a", Integer.TYPE,
                        1539502812165808024L, -376014850), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(0, null, error);
            }
        }
        return (int) linked.get();
    }

    private static MethodHandle bootstrapHandle() {
        LinkCell linked = LinkCell.cells.get(1);
        if (linked == null) {
            try {
                linked = LinkCell.keep(1, MethodHandles.lookup().findStatic(ConstantBootstrap.class, "a", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective failures become the matching LinkageError so LinkCell.get can rethrow
                // them unchecked.
                linked = LinkCell.keep(1, null, LinkCell.failure(error));
            } catch (LinkageError error) {
                linked = LinkCell.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, Class.class, Long.TYPE, Integer.TYPE};
        return MethodType.methodType(Object.class, parameters);
    }

    private static int secondGate() {
        LinkCell linked = LinkCell.cells.get(2);
        if (linked == null) {
            try {
                linked = LinkCell.keep(2, LinkCell.constant(bootstrapHandle(), MethodHandles.lookup(), "c", Integer.TYPE,
                        8794405904906795345L, -606655973), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(2, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int thirdGate() {
        LinkCell linked = LinkCell.cells.get(3);
        if (linked == null) {
            try {
                linked = LinkCell.keep(3, LinkCell.constant(bootstrapHandle(), MethodHandles.lookup(), "d", Integer.TYPE,
                        7579995953080527020L, 1953504991), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(3, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int fourthGate() {
        LinkCell linked = LinkCell.cells.get(4);
        if (linked == null) {
            try {
                linked = LinkCell.keep(4, LinkCell.constant(bootstrapHandle(), MethodHandles.lookup(), "b", Integer.TYPE,
                        -8811063814313202149L, 586329007), null);
            } catch (LinkageError error) {
                linked = LinkCell.keep(4, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Holds a loaded value or the LinkageError from loading it; a set slot is never replaced, so a
     * failed load fails every later call.
     */
    private static final class LinkCell {
        static final AtomicReferenceArray<LinkCell> cells = new AtomicReferenceArray<>(5);

        final Object value;
        final LinkageError error;

        LinkCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static LinkCell keep(int slot, Object value, LinkageError error) {
            cells.compareAndSet(slot, null, new LinkCell(value, error));
            return cells.get(slot);
        }

        Object get() {
            if (error != null)
                throw error;
            return value;
        }

        static LinkageError failure(ReflectiveOperationException error) {
            // A LinkageError cause is returned as it is; otherwise IllegalAccess, NoSuchMethod and
            // NoSuchField exceptions map to their Error counterparts, and anything else to
            // IncompatibleClassChangeError.
            if (error.getCause() instanceof LinkageError)
                return (LinkageError) error.getCause();
            LinkageError converted = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException)
                converted = new IllegalAccessError(error.getMessage());
            if (error instanceof NoSuchMethodException)
                converted = new NoSuchMethodError(error.getMessage());
            if (error instanceof NoSuchFieldException)
                converted = new NoSuchFieldError(error.getMessage());
            converted.initCause(error.getCause() == null ? error : error.getCause());
            return converted;
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                // identity on args[2], which is Integer.TYPE for every gate, turns the Object
                // result into an int, so a null or non-Integer result is wrapped as
                // BootstrapMethodError.
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable tr) {
                throw new BootstrapMethodError(tr);
            }
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof CallSite))
                    throw new ClassCastException();
                if (!((CallSite) site).getTarget().type().equals(args[2]))
                    throw new WrongMethodTypeException();
                return site;
            } catch (Error error) {
                throw error;
            } catch (Throwable tr) {
                throw new BootstrapMethodError(tr);
            }
        }

        /**
         * The unchecked cast lets checked throwables leave without a throws clause; the
         * RuntimeException return type only allows callers to write throw pass(t).
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}

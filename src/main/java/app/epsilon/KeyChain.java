package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReferenceArray;

///
/// Immutable chain of UUID set membership operations.
///
/// Each node represents a single add/remove operation on the set.
/// The set's final contents can be computed by walking the chain from root to tip,
/// where the last operation for each element wins.
/// Structural sharing is achieved by reusing parent chains in new chain.
///
/// A chain starts with [KeyChain#ROOT] (empty set) and grows as elements
/// are added or removed.
/// The [#hashCode()] is cached at construction time.
/// Use [#resolveKeys(StepCounter)] to get the actual set contents when needed.
///
///
final class KeyChain {

    ///
    /// Sentinel root: an empty set with no predecessor chain.
    ///
    ///
    static final KeyChain ROOT = new KeyChain();

    ///
    /// Previous link in the chain, or `null` for root.
    ///
    ///
    private final KeyChain parent;

    ///
    /// UUID key added or removed by this link.
    ///
    ///
    private final UUID key;

    ///
    /// `true` if this link adds the key, `false` if it removes it.
    ///
    ///
    private final boolean present;

    ///
    /// Precomputed hash covering the full chain.
    ///
    ///
    private final int hash;

    ///
    /// Cached list of present keys, lazily computed by [#resolveKeys(StepCounter)].
    ///
    ///
    private volatile List cachedKeys;

    /**
     * ROOT starts with an empty cached list, so resolveKeys on ROOT returns at once.
     */
    private KeyChain() {
        this.parent = null;
        this.key = null;
        this.present = false;
        this.hash = 1;
        this.cachedKeys = List.of();
    }

    ///
    /// Creates a chain link extending the given predecessor by a single UUID.
    ///
    /// The `hash` is computed from the predecessor's hash, the key's hash, and the presence
    /// boolean hash.  This means two chains built with the same sequence of operations
    /// produce the same hash.
    ///
    ///
    private KeyChain(KeyChain parent, UUID key, boolean present) {
        this.parent = parent;
        this.key = key;
        this.present = present;
        // The hash wraps on int overflow. With factors a and b, adding key k to ROOT gives a*(b*1
        // + k.hashCode()) + 1231; a removal adds 1237, Boolean.hashCode(false), instead. A null
        // key throws NullPointerException here.
        this.hash = outerHashFactor() * (innerHashFactor() * parent.hash + key.hashCode()) +
            Boolean.hashCode(present);
    }

    ///
    /// Creates a new chain link representing that `uuid` has been added
    /// to this chain's backing set.
    ///
    ///
    KeyChain extendWith(final UUID uuid) {
        return new KeyChain(this, uuid, true);
    }

    ///
    /// Creates a new chain link representing that `uuid` has been removed
    /// from this chain's backing set.
    ///
    /// Removal nodes are appended rather than reversing the chain.
    /// When the set is materialized by walking root-to-tip, a later removal naturally overrides
    /// earlier additions for the same UUID.
    ///
    ///
    KeyChain extendWithout(final UUID uuid) {
        return new KeyChain(this, uuid, false);
    }

    ///
    /// Walks the chain from root to tip, collecting the current set of present keys.
    /// Removal links remove that key from the accumulating map.
    ///
    /// Results are lazily cached so repeated calls on the same chain
    /// are free after the first resolution.
    ///
    /// @return a list of unique UUIDs currently in the set
    ///
    List resolveKeys(final StepCounter stats) {
        // The volatile field is read once, so a concurrent store cannot change the list between
        // the check and the return.
        List keys = this.cachedKeys;
        if (keys != null) {
            // Both exits return the cached list; the inner loop ends only when loopGuard resolves
            // to 0.
            if (flowGuard() == 0) {
                while (true) {
                    if (loopGuard() == 0) {
                        return keys;
                    }
                }
            }

            return keys;
        }

        ArrayDeque links = new ArrayDeque<>();

        // ROOT is excluded because its parent is null. push puts older links at the head, so pop
        // yields them root to tip.
        for (KeyChain current = this; current.parent != null; current = current.parent) {
            links.push(current);
        }

        counted: {
            if (stats != null) {
                // Resolution is charged costPerLink for each non-root link; a null stats skips the
                // charge.
                stats.addU(costPerLink() * links.size());
                if (branchGuard() != 0) {
                    break counted;
                }
            }

            while (true) {
                if (flowGuard() == 0) {
                    break;
                }
            }
        }

        HashMap output = new HashMap<>();

        while (!links.isEmpty()) {
            KeyChain link = (KeyChain) links.pop();
            if (link.present) {
                // The first add keeps the key; a later add of the same key changes nothing.
                // Example: +A, +B, -A, +A resolves to {A, B}.
                output.putIfAbsent(link.key, Boolean.TRUE);
                continue;
            }
            output.remove(link.key);
        }

        // The list is immutable, and its order follows HashMap iteration, not the order of
        // operations. Two threads may both resolve; each stores an equal list.
        this.cachedKeys = List.copyOf(output.keySet());
        return this.cachedKeys;
    }

    ///
    /// Structural equality: two chains are equal if they have the same logical structure
    /// (same link-by-link parent chain, same UUIDs and present flags) even if they are
    /// different object instances.
    ///
    /// @param other the object to compare; anything other than a KeyChain is unequal
    /// @return true if the chains represent the same operation sequence
    ///
    @Override
    public boolean equals(Object other) {
        if (other instanceof KeyChain) {
            if (equalsGuard() == 0) {
                while (true) {
                    if (loopGuard() == 0) {
                        break;
                    }
                }
            }

            KeyChain y = (KeyChain) other;
            // The hash check rejects most unequal chains cheaply; chains whose hashes differ
            // always compare unequal, whichever branch follows.
            if (this.hash == y.hash) {
                // Both chains are walked in step until they meet at the same instance, a shared
                // parent or ROOT. One side reaching ROOT first means the lengths differ, so the
                // chains are unequal.
                for (KeyChain x = this; x != y; x = x.parent, y = y.parent) {
                    // Equality follows the operation sequence, not the resolved set: +A and +A, +A
                    // hold the same keys but are unequal.
                    if (x.parent == null || (y.parent == null || x.present != y.present || !x.key.equals(y.key))) {
                        return false;
                    }
                }

                return true;
            }

            if (flowGuard() != 0) {
                return false;
            }
        }

        while (true) {
            if (branchGuard() == 0) {
                break;
            }
        }

        return false;
    }

    ///
    /// Cached chain hash computed from parent hash, key hash, and present flag.
    /// Two structurally identical chains always produce the same hash.
    ///
    @Override
    public int hashCode() {
        // Equal chains hold the same operations in the same order, so they always produce the same
        // hash, which keeps this consistent with equals.
        return hash;
    }

    /// Each of these resolves an int constant through the bootstrap method once
    /// and caches the result (or the linkage failure) in its cell.
    private static int outerHashFactor() {
        // Slot 0 is outerHashFactor's. A failure stored here makes every later constructor call
        // throw.
        ConstantCell linked = ConstantCell.cells.get(0);
        if (linked == null) {
            try {
                linked = ConstantCell.keep(0,
                        ConstantCell.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, -2435117146029826538L,
                        -1135545569), null);
            } catch (LinkageError error) {
                // The error is cached, so later calls rethrow it instead of retrying the
                // bootstrap.
                linked = ConstantCell.keep(0, null, error);
            }
        }
        return (int) linked.get();
    }

    private static MethodHandle bootstrapHandle() {
        ConstantCell linked = ConstantCell.cells.get(1);
        if (linked == null) {
            try {
                // The lookup needs Bootstraps.a to be static and to match bootstrapType() exactly.
                linked = ConstantCell.keep(1, MethodHandles.lookup().findStatic(Bootstraps.class, "a", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective failures become the matching LinkageError before they are cached.
                linked = ConstantCell.keep(1, null, ConstantCell.failure(error));
            } catch (LinkageError error) {
                linked = ConstantCell.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static int innerHashFactor() {
        ConstantCell linked = ConstantCell.cells.get(2);
        if (linked == null) {
            try {
                linked = ConstantCell.keep(2,
                        ConstantCell.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class, 3366398157942545092L,
                        -510748635), null);
            } catch (LinkageError error) {
                linked = ConstantCell.keep(2, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int flowGuard() {
        ConstantCell linked = ConstantCell.cells.get(3);
        if (linked == null) {
            try {
                linked = ConstantCell.keep(3,
                        ConstantCell.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class, -3425884500846219816L,
                        -886726246), null);
            } catch (LinkageError error) {
                linked = ConstantCell.keep(3, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int loopGuard() {
        ConstantCell linked = ConstantCell.cells.get(4);
        if (linked == null) {
            try {
                linked = ConstantCell.keep(4,
                        ConstantCell.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class, -7537125003031498771L,
                        1908917467), null);
            } catch (LinkageError error) {
                linked = ConstantCell.keep(4, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int costPerLink() {
        ConstantCell linked = ConstantCell.cells.get(5);
        if (linked == null) {
            try {
                linked = ConstantCell.keep(5,
                        ConstantCell.constant(bootstrapHandle(), MethodHandles.lookup(), "d", int.class, -1951945702371616865L,
                        -758417196), null);
            } catch (LinkageError error) {
                linked = ConstantCell.keep(5, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int branchGuard() {
        ConstantCell linked = ConstantCell.cells.get(6);
        if (linked == null) {
            try {
                linked = ConstantCell.keep(6,
                        ConstantCell.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, -7006136439122835332L,
                        -2071609922), null);
            } catch (LinkageError error) {
                linked = ConstantCell.keep(6, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int equalsGuard() {
        ConstantCell linked = ConstantCell.cells.get(7);
        if (linked == null) {
            try {
                linked = ConstantCell.keep(7,
                        ConstantCell.constant(bootstrapHandle(), MethodHandles.lookup(), "d", int.class, 5256506991872672699L,
                        716316691), null);
            } catch (LinkageError error) {
                linked = ConstantCell.keep(7, null, error);
            }
        }
        return (int) linked.get();
    }

    private static final class ConstantCell {
        /**
         * Slots: 0 outerHashFactor, 1 bootstrap handle, 2 innerHashFactor, 3 flowGuard, 4
         * loopGuard, 5 costPerLink, 6 branchGuard, 7 equalsGuard.
         */
        static final AtomicReferenceArray<ConstantCell> cells = new AtomicReferenceArray<>(8);
        final Object value;
        final LinkageError error;

        ConstantCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static ConstantCell keep(int cell, Object value, LinkageError error) {
            // The first writer wins, and all callers return the one stored cell.
            cells.compareAndSet(cell, null, new ConstantCell(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error x) {
                throw x;
            } catch (Throwable x) {
                throw new BootstrapMethodError(x);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // identity(args[2]) unboxes the bootstrap result to int, so a result of the wrong
                // kind fails here and is wrapped below.
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error x) {
                throw x;
            } catch (Throwable x) {
                throw new BootstrapMethodError(x);
            }
        }

        static LinkageError failure(ReflectiveOperationException cause) {
            // An existing LinkageError cause is returned without a new wrapper; otherwise the most
            // specific matching error is built below.
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError) cause.getCause();
            }
            LinkageError bottom = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) {
                bottom = new IllegalAccessError(cause.getMessage());
            }
            if (cause instanceof NoSuchMethodException) {
                bottom = new NoSuchMethodError(cause.getMessage());
            }
            if (cause instanceof NoSuchFieldException) {
                bottom = new NoSuchFieldError(cause.getMessage());
            }
            bottom.initCause(cause.getCause() == null ? cause : cause.getCause());
            return bottom;
        }

        static <T extends Throwable> RuntimeException pass(Throwable x) throws T {
            // The unchecked cast lets a checked throwable leave without a throws clause.
            throw (T) x;
        }
    }
}

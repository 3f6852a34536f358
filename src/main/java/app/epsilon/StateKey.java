/*
 * Key pairing a Node with a raw list of items, used for equality, hashing and a distance measure.
 * equals and hashCode compare the state by value but the items by identity, and hashCode folds
 * System.identityHashCode values so the two stay consistent. distanceTo compares leaf frontiers,
 * or falls back to the item count for other states. The nested ConstantCells class fetches int
 * constants once from a bootstrap method in Bootstraps and caches each value or its LinkageError.
 * hashCode takes its multiplier from one of them; the other reads change no result.
 */
package app.epsilon;

import java.util.List;

record StateKey(Node state, List items) {
    /**
     * When this state is a LeafNode, other's state must be one too or the cast throws
     * ClassCastException. For any other state, other is ignored, so a key with three items gives
     * 3.
     */
    int distanceTo(StateKey other) {
        if (this.state instanceof LeafNode) {
            // These constant reads leave the result unchanged, but a cached link failure is
            // rethrown from them.
            if (opaque0() == 0) {
                while (true) {
                    if (opaque1() == 0) {
                        break;
                    }
                }
            }
            LeafNode leaf = (LeafNode) this.state;
            Frontier otherFrontier = ((LeafNode) other.state).frontier;
            int distance;
            // The same Frontier instance short-circuits to 0 without asking the frontier;
            // otherwise the frontier computes the distance.
            if (leaf.frontier == otherFrontier) {
                if (opaque2() == 0) {
                    while (true) {
                        if (opaque3() == 0) {
                            break;
                        }
                    }
                }
                distance = 0;
            } else {
                distance = leaf.frontier.distanceTo(otherFrontier);
            }
            return distance;
        }
        return this.items.size();
    }

    /**
     * Returns true only for another StateKey with an equal state and the same item instances in
     * the same order; every other path ends in false.
     */
    @Override
    public boolean equals(Object other) {
        if (other instanceof StateKey) {
            if (opaque0() == 0) {
                while (true) {
                    if (opaque2() == 0) {
                        break;
                    }
                }
            }
            StateKey k = (StateKey) other;
            if (this.state.equals(k.state)) {
                if (opaque3() == 0) {
                    while (true) {
                        if (opaque1() == 0) {
                            break;
                        }
                    }
                }
                // Lists of different lengths are unequal; the checks below only read constants
                // before returning false.
                if (this.items.size() == k.items.size()) {
                    // items are compared by identity
                    for (int i = 0; i < this.items.size(); i++) {
                        if (this.items.get(i) != k.items.get(i)) {
                            return false;
                        }
                    }
                    return true;
                }
                if (opaque0() != 0) {
                    return false;
                }
            }
        }
        while (true) {
            if (opaque2() == 0) {
                break;
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
            // Starts from the state's hash, then for each item multiplies by the fetched
            // multiplier m and adds the item's identity hash, with int overflow wrapping. For
            // items a and b the result is m*(m*h + id(a)) + id(b).
            int hashCode = this.state.hashCode();
        // Each element is cast to PlayerInfo as it is read, so a list holding any other type
        // throws ClassCastException here.
        for (PlayerInfo item : (List<PlayerInfo>) this.items) {
            hashCode = hashMultiplier() * hashCode + System.identityHashCode(item);
        }

        return hashCode;
    }

    /**
     * Slot 0. Each opaque method and hashMultiplier computes its constant once, from an empty
     * name, int.class and its own two numeric arguments, then reuses the cached result.
     */
    private static int opaque0() {
        ConstantCells linked = ConstantCells.cells.get(0);
        if (linked == null) {
            try {
                linked = ConstantCells.keep(0,
                        ConstantCells.constant(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", int.class, -6195755391678183907L,
                        -1060680049), null);
            } catch (LinkageError error) {
                linked = ConstantCells.keep(0, null, error);
            }
        }
        return (int) linked.get();
    }

    private static java.lang.invoke.MethodHandle bootstrapHandle() {
        ConstantCells linked = ConstantCells.cells.get(1);
        if (linked == null) {
            try {
                // Looks up static a on Bootstraps with the type from bootstrapType; reflective
                // exceptions become LinkageErrors via failure.
                linked = ConstantCells.keep(1, java.lang.invoke.MethodHandles.lookup().findStatic(Bootstraps.class, "a", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = ConstantCells.keep(1, null, ConstantCells.failure(error));
            } catch (LinkageError error) {
                linked = ConstantCells.keep(1, null, error);
            }
        }
        return (java.lang.invoke.MethodHandle) linked.get();
    }

    private static java.lang.invoke.MethodType bootstrapType() {
        Class<?>[] parameters = new Class<?>[] {java.lang.invoke.MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class};
        return java.lang.invoke.MethodType.methodType(Object.class, parameters);
    }

    private static int opaque1() {
        ConstantCells linked = ConstantCells.cells.get(2);
        if (linked == null) {
            try {
                linked = ConstantCells.keep(2,
                        ConstantCells.constant(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", int.class, -5959387702751070046L,
                        1732276843), null);
            } catch (LinkageError error) {
                linked = ConstantCells.keep(2, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int opaque2() {
        ConstantCells linked = ConstantCells.cells.get(3);
        if (linked == null) {
            try {
                linked = ConstantCells.keep(3,
                        ConstantCells.constant(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", int.class, -3134532338359196831L,
                        -1747789542), null);
            } catch (LinkageError error) {
                linked = ConstantCells.keep(3, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int opaque3() {
        ConstantCells linked = ConstantCells.cells.get(4);
        if (linked == null) {
            try {
                linked = ConstantCells.keep(4,
                        ConstantCells.constant(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", int.class, 8336353870627116491L,
                        1067498264), null);
            } catch (LinkageError error) {
                linked = ConstantCells.keep(4, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Slot 5. If it fails to link, every hashCode on a key with at least one item rethrows that
     * LinkageError; empty keys never read it.
     */
    private static int hashMultiplier() {
        ConstantCells linked = ConstantCells.cells.get(5);
        if (linked == null) {
            try {
                linked = ConstantCells.keep(5,
                        ConstantCells.constant(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", int.class, 1643686365802715049L,
                        1375755668), null);
            } catch (LinkageError error) {
                linked = ConstantCells.keep(5, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * One cached outcome per slot, holding a value or the LinkageError that producing it threw.
     */
    private static final class ConstantCells {
        /**
         * Six slots: 0, 2, 3 and 4 for the opaque ints, 1 for the bootstrap handle, 5 for the hash
         * multiplier.
         */
        static final java.util.concurrent.atomic.AtomicReferenceArray<ConstantCells> cells =
            new java.util.concurrent.atomic.AtomicReferenceArray<ConstantCells>(6);
        final Object value;
        final LinkageError error;

        ConstantCells(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static ConstantCells keep(int cell, Object value, LinkageError error) {
            // Only the first outcome stored for a slot is kept; a racing thread gets that one
            // back.
            cells.compareAndSet(cell, null, new ConstantCells(value, error));
            return cells.get(cell);
        }

        /**
         * A cached error is rethrown each time, so the bootstrap is never retried.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Invokes the bootstrap and expects a CallSite whose target type equals arguments[2].
         * Errors pass through; other throwables become BootstrapMethodError.
         */
        static Object site(java.lang.invoke.MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof java.lang.invoke.CallSite)) {
                    throw new ClassCastException();
                }
                if (!((java.lang.invoke.CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new java.lang.invoke.WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(java.lang.invoke.MethodHandle bootstrap, Object... arguments) {
            try {
                // Rejects a bootstrap whose type has fewer than two parameters or lacks a leading
                // Lookup parameter.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // identity on the requested class converts the bootstrap result, unboxing it to
                // int here. A value that cannot be converted ends as a BootstrapMethodError.
                return java.lang.invoke.MethodHandles.identity((Class<?>) arguments[2])
                    .invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Picks the LinkageError subtype from the exception class; for example, a
         * NoSuchFieldException becomes NoSuchFieldError. The cause is set to the original cause
         * or, if there is none, to the exception itself.
         */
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

        /**
         * Rethrows a checked throwable without declaring it, via the erased cast.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}

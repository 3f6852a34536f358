/*
 * Gives a record of items, a flag and an owner its own equality and hash. When flagged, the owner
 * and every item take part. When not flagged, the owner is ignored and items before a start index
 * are skipped; that index comes from resolved constants. Each constant is resolved once through a
 * static bootstrap handle and cached in a shared atomic cell array, so the first call pays for the
 * lookup and later calls only read. The gate checks between steps read those cached constants and
 * do not decide the value that either method returns.
 */
package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Owner must be non-null whenever flagged is true, because equals and hashCode call its methods in
 * that case; items must hold no null from the start index onward.
 */
record NodeList2(Actor[] items, boolean flagged, PredictionPlayer owner) {

    @Override
    public boolean equals(Object o) {
        if (o instanceof NodeList2 other) {
            if (gateOne() == 0) {
                while (gateTwo() != 0) {}
            }
            // Lists of unequal length are never equal, whatever the flag, and this check keeps
            // other.items[i] in bounds in the loop below.
            if (items.length == other.items.length) {
                if (gateThree() == 0) {
                    while (gateFour() != 0) {}
                }
                if (flagged == other.flagged) {
                    if (flagged) {
                        if (gateThree() == 0) {
                            while (gateTwo() != 0) {}
                        }
                        // The owner is compared only for flagged lists, so two unflagged lists
                        // with different owners can still be equal.
                        if (!owner.equals(other.owner)) {
                            if (gateThree() == 0) {
                                while (gateOne() != 0) {}
                            }
                            return false;
                        }
                    }
                    // Flagged lists compare from index 0 and unflagged ones from tailStart(). If
                    // tailStart() returned 2 for length 4, only indexes 2 and 3 would count. A
                    // start at or past the length runs no iterations, so the lists are then equal.
                    int start;
                    if (flagged) {
                        start = 0;
                        while (gateFour() != 0) {}
                    } else {
                        start = tailStart();
                        if (gateTwo() == 0) {
                            while (gateFour() != 0) {}
                        }
                    }
                    for (int i = start; i < items.length; i++) {
                        // Comparison stops at the first mismatching item, and each item's own
                        // equals decides.
                        if (!items[i].equals(other.items[i])) {
                            return false;
                        }
                    }
                    return true;
                }
                // A differing flag ends in false on either branch of this gate test.
                if (gateOne() != 0) {
                    return false;
                }
            }
        }
        while (gateFour() != 0) {}
        return false;
    }

    @Override
    public int hashCode() {
        // The seed is the owner's hash when flagged and 1 otherwise, which matches equals ignoring
        // the owner for unflagged lists.
        int ownerHash;
        if (flagged) {
            if (gateTwo() == 0) {
                while (gateFour() != 0) {}
            }
            ownerHash = owner.hashCode();
            while (gateTwo() != 0) {}
        } else {
            ownerHash = 1;
            if (gateOne() == 0) {
                while (gateTwo() != 0) {}
            }
        }
        int result = ownerHash;
        // For equal unflagged lists to hash alike, hashStart() must skip no fewer items than
        // tailStart() does in equals; the two are resolved from separate cells.
        int start;
        if (flagged) {
            if (gateThree() == 0) {
                while (gateFour() != 0) {}
            }
            start = 0;
            while (gateThree() != 0) {}
        } else {
            start = hashStart();
            if (gateThree() == 0) {
                while (gateThree() != 0) {}
            }
        }
        // This is a polynomial fold. With multiplier m and flagged items a and b, the result is
        // m*(m*owner.hashCode()+a.hashCode())+b.hashCode(), and int overflow wraps silently. An
        // unflagged list with no items past the start hashes to 1.
        for (int i = start; i < items.length; i++) {
            result = hashMultiplier() * result + items[i].hashCode();
        }
        return result;
    }

    // Opaque constants, resolved once through the bootstrap and cached.
    private static int gateOne() {
        // Cell 0. When the cell is empty, this calls the bootstrap with this class's lookup, an
        // int result type and two numeric arguments, then keeps either the int or the
        // LinkageError. Racing threads may both resolve, but keep stores only the first result,
        // and every caller returns that stored cell.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0,
                        Linkage.constant(gateBootstrap(), MethodHandles.lookup(), "", int.class, -2093020749582395861L,
                        -1928796479), null);
            } catch (LinkageError error) {
                // Only a LinkageError is cached here, including the BootstrapMethodError that
                // constant wraps other failures in. Any other Error propagates and leaves the cell
                // empty for a later retry.
                linked = Linkage.keep(0, null, error);
            }
        }
        return (int) linked.get();
    }

    private static MethodHandle gateBootstrap() {
        // Cell 1 holds the handle to static method a on Bootstraps with type (Lookup, String,
        // Class, long, int)Object, shared by every int constant in this class.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(Bootstraps.class, "a", gateBootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // A reflective failure is turned into the matching LinkageError, so callers only
                // ever see LinkageError from this cell.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType gateBootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static int gateTwo() {
        // Same scheme as gateOne, using cell 2 and its own argument pair.
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2,
                        Linkage.constant(gateBootstrap(), MethodHandles.lookup(), "", int.class, 1517037192973410383L,
                        1070490969), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int gateThree() {
        // Same scheme, cell 3.
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3,
                        Linkage.constant(gateBootstrap(), MethodHandles.lookup(), "", int.class, -4639880729424739375L,
                        -1680952756), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int gateFour() {
        // Same scheme, cell 4.
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4,
                        Linkage.constant(gateBootstrap(), MethodHandles.lookup(), "", int.class, -516835377891517009L,
                        -1126560155), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int tailStart() {
        // Cell 5 supplies the first item index that unflagged equals compares.
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5,
                        Linkage.constant(gateBootstrap(), MethodHandles.lookup(), "", int.class, -9028379822451602262L,
                        2070299809), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int hashStart() {
        // Cell 6 supplies the first item index folded into an unflagged hash.
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6,
                        Linkage.constant(gateBootstrap(), MethodHandles.lookup(), "", int.class, 7072101188848719028L,
                        1202772674), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int hashMultiplier() {
        // Cell 7 supplies the factor that scales the running hash before each item is added; it is
        // read once per item but resolved only once.
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7,
                        Linkage.constant(gateBootstrap(), MethodHandles.lookup(), "", int.class, 839644974687875056L,
                        -279855481), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        return (int) linked.get();
    }

    // One cell per resolved constant or handle; a failed resolution is kept and rethrown on every use.
    private static final class Linkage {
        /**
         * There are eight slots, indexed 0 to 7 by the accessors above. Each slot is set at most
         * once, because keep replaces only null.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(8);
        final Object value;
        /**
         * When error is non-null, get throws it and value is ignored.
         */
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // The compareAndSet from null lets the first stored result win. Re-reading the cell
            // returns that winner even when this call lost the race.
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
                // The result must be a CallSite whose target type equals arguments[2]. Either
                // failed check raises a runtime exception that the catch below wraps in
                // BootstrapMethodError.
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
                // The bootstrap must take at least two parameters with Lookup first, or resolution
                // fails before it is invoked.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // Invoking the identity of the requested type on the bootstrap's Object result
                // converts it to that type. For int.class an Integer is unboxed; any other result
                // fails and is wrapped as BootstrapMethodError.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A cause that is already a LinkageError is returned as is. Otherwise the default
            // IncompatibleClassChangeError is replaced by the matching error for access, method or
            // field failures. Example: a NoSuchMethodException with no cause yields a
            // NoSuchMethodError whose cause is that exception.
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
            // The cast to T is unchecked and erased, so any throwable, checked or not, leaves here
            // without a throws clause. The return type lets callers write throw pass(e).
            throw (T) thrown;
        }
    }
}

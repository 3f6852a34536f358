/*
 * Holds an immutable span made of a head point with a depth count, a tail point and a flag, and
 * derives new spans from it. The compact constructor keeps head null exactly when depth is zero
 * and forbids negative depth. Every transform therefore either builds its result through the
 * constructor or returns one of two shared empty spans. pop removes a given point from the tail or
 * head and sets the flag, detached clears the tail and flag, and the other transforms move the
 * head into the tail or collapse to an empty span. The error text and integer gates are resolved
 * once through static bootstrap handles and cached, and the gate checks decide no result.
 */
package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

record Span6(Point2 head, int depth, Point2 tail, boolean flag) {

    /**
     * These shared spans hold no points. Transforms return them rather than building a new
     * pointless span, so such results of a given flag are the same instance.
     */
    static final Span6 EMPTY = new Span6(null, 0, null, false);
    static final Span6 EMPTY_FLAGGED = new Span6(null, 0, null, true);

    Span6 {
        // (p, 0, t, f), (null, 1, t, f) and (p, -1, t, f) all throw, while (null, 0, t, f) is
        // allowed, so a tail can exist without a head.
        if ((head == null) != (depth == 0) || depth < 0) {
            throw new IllegalArgumentException(badSpanMessage());
        }
    }

    Span6 prepend(Point2 first) {
        // The old head becomes the tail at depth 1, and the old tail and depth are dropped.
        // Example: (a, 3, b, f).prepend(c) gives (c, 1, a, f). A null first makes the constructor
        // throw.
        return new Span6(first, 1, head, flag);
    }

    Span6 deepen() {
        Span6 result;
        // With no head the invariant pins depth at 0, so the span is returned unchanged. Otherwise
        // depth rises by one, e.g. (a, 2, t, f) becomes (a, 3, t, f). Overflow past
        // Integer.MAX_VALUE gives a negative depth, which the constructor rejects.
        if (head == null) {
            if (gateOne() == 0) {
                while (gateTwo() != 0) {}
            }
            result = this;
        } else {
            result = new Span6(head, depth + 1, tail, flag);
            if (gateThree() != 0) {
                return result;
            }
        }
        while (gateFour() != 0) {}
        return result;
    }

    Span6 simplified() {
        // A span holding neither point is returned as it is.
        if (head == null) {
            if (gateOne() == 0) {
                while (gateThree() != 0) {}
            }
            if (tail == null) {
                if (gateTwo() == 0) {
                    while (gateTwo() != 0) {}
                }
                return this;
            }
        }
        // Only a tail remains here; it is discarded, leaving the shared empty span that matches
        // the flag.
        if (head == null) {
            if (gateOne() == 0) {
                while (gateFour() != 0) {}
            }
            Span6 result;
            if (flag) {
                result = EMPTY_FLAGGED;
            } else {
                result = EMPTY;
                if (gateFour() != 0) {
                    return result;
                }
            }
            while (gateThree() != 0) {}
            return result;
        }
        // The head moves into the tail and depth resets, so (a, 3, b, true) becomes (null, 0, a,
        // true) and the old tail is lost.
        return new Span6(null, 0, head, flag);
    }

    Span6 unflagged() {
        // The span is unchanged only when it holds no points. Otherwise the head, depth and tail
        // are all dropped, and the flag alone picks EMPTY_FLAGGED or EMPTY.
        if (head == null) {
            if (gateOne() == 0) {
                while (gateFour() != 0) {}
            }
            if (tail == null) {
                if (gateThree() == 0) {
                    while (gateFour() != 0) {}
                }
                return this;
            }
        }
        Span6 result;
        if (flag) {
            if (gateTwo() == 0) {
                while (gateThree() != 0) {}
            }
            result = EMPTY_FLAGGED;
        } else {
            result = EMPTY;
            if (gateOne() != 0) {
                return result;
            }
        }
        while (gateTwo() != 0) {}
        return result;
    }

    Span6 detached() {
        // Already without a tail and unflagged, so there is nothing to clear.
        if (tail == null && !flag) {
            return this;
        }
        Span6 result;
        // Clears the tail and flag while keeping the head and depth, so (a, 2, b, true) becomes
        // (a, 2, null, false); with no head the result is EMPTY.
        if (head == null) {
            if (gateThree() == 0) {
                while (gateOne() != 0) {}
            }
            result = EMPTY;
        } else {
            result = new Span6(head, depth, null, false);
            if (gateTwo() != 0) {
                return result;
            }
        }
        while (gateFour() != 0) {}
        return result;
    }

    Span6 pop(Point2 last) {
        // last must be non-null. A null tail never matches, since record equals is false for null.
        // The tail is checked first, so when the head and tail are equal points the tail is the
        // one removed. Example: (a, 2, b, false).pop(b) gives (a, 2, null, true).
        if (last.equals(tail)) {
            if (gateOne() == 0) {
                while (gateOne() != 0) {}
            }
            Span6 result;
            if (head == null) {
                if (gateFour() == 0) {
                    while (gateThree() != 0) {}
                }
                result = EMPTY_FLAGGED;
            } else {
                result = new Span6(head, depth, null, true);
                if (gateOne() != 0) {
                    return result;
                }
            }
            while (gateTwo() != 0) {}
            return result;
        }
        // Removing the head lowers depth by one, and the head point stays until depth reaches 0.
        // Example: (a, 3, null, false).pop(a) gives (a, 2, null, true), while (a, 1, b,
        // false).pop(a) gives (null, 0, b, true).
        if (last.equals(head)) {
            if (gateTwo() == 0) {
                while (gateThree() != 0) {}
            }
            int remaining = depth - 1;
            if (remaining == 0) {
                if (gateTwo() == 0) {
                    while (gateFour() != 0) {}
                }
                if (tail == null) {
                    if (gateThree() == 0) {
                        while (gateFour() != 0) {}
                    }
                    // Nothing is left, so the shared flagged empty span is returned instead of a
                    // new instance.
                    return EMPTY_FLAGGED;
                }
            }
            return new Span6(remaining == 0 ? null : head, remaining, tail, true);
        }
        // When neither point matches, callers get null rather than this span and must handle it.
        return null;
    }

    private static String badSpanMessage() {
        // Cell 0 caches the constructor's error text, resolved on the first invalid span through
        // the string-typed bootstrap.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0,
                        Linkage.constant(messageBootstrap(), MethodHandles.lookup(), "", String.class,
                        "", -713282023), null);
            } catch (LinkageError error) {
                // Once a failure is cached, each later invalid span throws that LinkageError from
                // get instead of IllegalArgumentException.
                linked = Linkage.keep(0, null, error);
            }
        }
        return (String) linked.get();
    }

    private static MethodHandle messageBootstrap() {
        // Cell 1 holds the handle to static method a on Bootstraps typed (Lookup, String, Class,
        // String, int)String. It is separate from the int gates' handle in cell 3.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(Bootstraps.class, "a", messageBootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // A reflective failure is mapped to the matching LinkageError before it is cached.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType messageBootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, String.class, int.class};
        return MethodType.methodType(String.class, parameters);
    }

    // Opaque constants, resolved once through the bootstrap and cached.
    private static int gateOne() {
        // Cell 2. This follows the message's scheme but goes through the int-typed bootstrap in
        // cell 3 with a long and an int argument.
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2,
                        Linkage.constant(gateBootstrap(), MethodHandles.lookup(), "", int.class, 6060453202047345054L,
                        158530618), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (int) linked.get();
    }

    private static MethodHandle gateBootstrap() {
        // Cell 3 holds the handle typed (Lookup, String, Class, long, int)Object, used by all four
        // gates.
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, MethodHandles.lookup().findStatic(Bootstraps.class, "a", gateBootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(3, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType gateBootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static int gateTwo() {
        // Same scheme as gateOne, cell 4.
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4,
                        Linkage.constant(gateBootstrap(), MethodHandles.lookup(), "", int.class, -1409537040690088541L,
                        301398105), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int gateThree() {
        // Same scheme, cell 5.
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5,
                        Linkage.constant(gateBootstrap(), MethodHandles.lookup(), "", int.class, -1906378023544454447L,
                        -1185621555), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int gateFour() {
        // Same scheme, cell 6.
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6,
                        Linkage.constant(gateBootstrap(), MethodHandles.lookup(), "", int.class, 5598223487529895935L,
                        -11218001), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        return (int) linked.get();
    }

    // One cell per resolved constant or handle; a failed resolution is kept and rethrown on every use.
    private static final class Linkage {
        /**
         * There are seven slots: 0 holds the message, 1 and 3 the bootstrap handles, and 2 and 4
         * to 6 the gates. Each slot is set at most once.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // The first stored result wins, and the re-read returns it even to a caller that lost
            // the race.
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
                // The result must be a CallSite whose target type equals arguments[2]; otherwise a
                // runtime exception is raised and wrapped below.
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
                // The bootstrap needs a Lookup as its first of at least two parameters.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // Passing the Object result through the identity of the requested class converts
                // it, casting to String or unboxing to int. A mismatch becomes
                // BootstrapMethodError.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // An existing LinkageError cause is reused as is. Otherwise access, method and field
            // failures become their matching errors, with IncompatibleClassChangeError as the
            // fallback.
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
            // The erased cast lets any throwable, checked or not, escape without being declared.
            throw (T) thrown;
        }
    }
}

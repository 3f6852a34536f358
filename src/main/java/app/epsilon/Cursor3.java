/*
 * Wraps a ConstraintSet and derives new cursors from it: each factory or instance method calls one
 * ConstraintSet operation, passes the StepCounter through unchanged, and wraps a non-null result
 * in a fresh Cursor3 or returns null. Along most paths the methods also read int constants that
 * CursorLinker resolves once through the static method a on Bootstraps and caches in five shared
 * atomic slots. Those reads only decide whether a wait loop runs, so every path that returns gives
 * the same result a plain null check would. A link failure is stored once and thrown as a
 * LinkageError from every later read.
 */
package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Wraps one {@link ConstraintSet}; every derived cursor wraps the set the source returns.
 *
 * @see ConstraintSet
 */
final class Cursor3 {
    /**
     * The field is final, so a cursor never switches sets; offset, equals and hashCode delegate to
     * it, and each derived cursor wraps a new set returned by one of its methods.
     */
    final ConstraintSet source;

    /**
     * Within this class it is only called with a non-null set, because each caller checks the
     * ConstraintSet result first.
     */
    Cursor3(ConstraintSet source) {
        this.source = source;
    }

    /**
     * @return a cursor over the created set, or null when none was created.
     */
    static Cursor3 open(boolean flag, long value, StepCounter counter) {
        // A null result from create leads to a null cursor.
        ConstraintSet set = ConstraintSet.create(flag, value, counter);
        Cursor3 cursor;
        if (set == null) {
            // On the null path, a zero from readConstant0 starts a loop that polls readConstant1
            // until it reads zero; any other value skips the loop, and either way null is
            // returned.
            if (readConstant0() == 0) {
                while (true) {
                    if (readConstant1() == 0) {
                        break;
                    }
                }
            }
            cursor = null;
        } else {
            cursor = new Cursor3(set);
        }
        return cursor;
    }

    /**
     * @return a cursor over the default set, or null when none was created.
     */
    static Cursor3 open(boolean flag, StepCounter counter) {
        // createDefault takes no value argument, unlike create.
        ConstraintSet set = ConstraintSet.createDefault(flag, counter);
        Cursor3 cursor;
        if (set == null) {
            if (readConstant2() == 0) {
                while (true) {
                    if (readConstant0() == 0) {
                        break;
                    }
                }
            }
            cursor = null;
        } else {
            cursor = new Cursor3(set);
            // A non-zero readConstant3 returns the new cursor at once; otherwise control falls
            // through to the shared loop below, and the same cursor is returned after it.
            if (readConstant3() != 0) {
                return cursor;
            }
        }
        // Reached by both branches: it polls readConstant1 until it reads zero, then returns
        // whatever cursor holds, null or the new cursor.
        while (true) {
            if (readConstant1() == 0) {
                break;
            }
        }
        return cursor;
    }

    /**
     * The index is passed unchanged; this method adds no check on it.
     */
    long offset(int index) {
        return source.encodeAt(index);
    }

    Cursor3 openNext(boolean flag, StepCounter counter) {
        ConstraintSet set = source.withFlat(flag, counter);
        Cursor3 cursor;
        if (set == null) {
            if (readConstant2() == 0) {
                while (true) {
                    if (readConstant1() == 0) {
                        break;
                    }
                }
            }
            cursor = null;
        } else {
            cursor = new Cursor3(set);
            // Same gate shape as open(boolean, StepCounter), with readConstant0 deciding the early
            // return and readConstant3 polled in the closing loop.
            if (readConstant0() != 0) {
                return cursor;
            }
        }
        while (true) {
            if (readConstant3() == 0) {
                break;
            }
        }
        return cursor;
    }

    Cursor3 seek(long start, long end, StepCounter counter) {
        // The only deriving method with no constant reads: the restricted set maps straight to a
        // cursor, or to null.
        ConstraintSet set = source.restrict(start, end, counter);
        return set == null ? null : new Cursor3(set);
    }

    Cursor3 step(int level, StepCounter counter) {
        // The level is passed unchanged and is not checked here.
        ConstraintSet set = source.withLevel(level, counter);
        Cursor3 cursor;
        if (set == null) {
            if (readConstant2() == 0) {
                while (true) {
                    if (readConstant1() == 0) {
                        break;
                    }
                }
            }
            cursor = null;
        } else {
            cursor = new Cursor3(set);
            if (readConstant0() != 0) {
                return cursor;
            }
        }
        while (true) {
            if (readConstant3() == 0) {
                break;
            }
        }
        return cursor;
    }

    Cursor3 seekBack(long amount, StepCounter counter) {
        // Unlike seekTo, this method returns as soon as the cursor is built, with no closing loop.
        ConstraintSet set = source.shiftDown(amount, counter);
        Cursor3 cursor;
        if (set == null) {
            if (readConstant2() == 0) {
                while (true) {
                    if (readConstant3() == 0) {
                        break;
                    }
                }
            }
            cursor = null;
        } else {
            cursor = new Cursor3(set);
        }
        return cursor;
    }

    Cursor3 seekTo(long amount, StepCounter counter) {
        // A non-zero readConstant3 returns early; otherwise the closing readConstant1 loop runs
        // before the cursor is returned.
        ConstraintSet set = source.shiftBack(amount, counter);
        Cursor3 cursor;
        if (set == null) {
            if (readConstant0() == 0) {
                while (true) {
                    if (readConstant2() == 0) {
                        break;
                    }
                }
            }
            cursor = null;
        } else {
            cursor = new Cursor3(set);
            if (readConstant3() != 0) {
                return cursor;
            }
        }
        while (true) {
            if (readConstant1() == 0) {
                break;
            }
        }
        return cursor;
    }

    Cursor3 seekFlag(long value, boolean flag, StepCounter counter) {
        // withMark receives the value before the flag, the same order as this method's parameters.
        ConstraintSet set = source.withMark(value, flag, counter);
        Cursor3 cursor;
        if (set == null) {
            if (readConstant0() == 0) {
                while (true) {
                    if (readConstant3() == 0) {
                        break;
                    }
                }
            }
            cursor = null;
        } else {
            cursor = new Cursor3(set);
            // Here readConstant1 decides the early return and readConstant2 drives the closing
            // loop.
            if (readConstant1() != 0) {
                return cursor;
            }
        }
        while (true) {
            if (readConstant2() == 0) {
                break;
            }
        }
        return cursor;
    }

    Cursor3 seekId(long value, UUID id, StepCounter counter) {
        // The id goes to withOwner without a null check here.
        ConstraintSet set = source.withOwner(value, id, counter);
        Cursor3 cursor;
        if (set == null) {
            if (readConstant0() == 0) {
                while (true) {
                    if (readConstant2() == 0) {
                        break;
                    }
                }
            }
            cursor = null;
        } else {
            cursor = new Cursor3(set);
            if (readConstant1() != 0) {
                return cursor;
            }
        }
        while (true) {
            if (readConstant3() == 0) {
                break;
            }
        }
        return cursor;
    }

    /**
     * @return true when the other object is a cursor over an equal source.
     */
    @Override
    public boolean equals(Object obj) {
        // The pattern match fails for null and for any other type, which goes straight to false
        // with no constant read.
        if (obj instanceof Cursor3 other) {
            if (readConstant0() == 0) {
                while (true) {
                    if (readConstant2() == 0) {
                        break;
                    }
                }
            }
            // Equality is only that of the wrapped sets, matching hashCode; the nested loop
            // returns true once readConstant1 reads zero, the same answer as the line after it.
            if (source.equals(other.source)) {
                if (readConstant3() == 0) {
                    while (true) {
                        if (readConstant1() == 0) {
                            return true;
                        }
                    }
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        return source.hashCode();
    }

    /**
     * Caches, one cell per slot, the outcome of resolving each linked constant and the bootstrap handle.
     */
    private static final class CursorLinker {
        /**
         * One holder per slot; the first stored holder wins.
         */
        static final AtomicReferenceArray<CursorLinker> cells = new AtomicReferenceArray<>(5);
        /**
         * Linked value, or null when linking failed.
         */
        final Object value;
        /**
         * Linkage failure rethrown on every read.
         */
        final LinkageError error;

        /**
         * Callers pass either a value with a null error or a null value with the error.
         */
        CursorLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Stores a holder in the slot unless one is already there, then returns the slot's holder.
         */
        static CursorLinker keep(int index, Object value, LinkageError error) {
            // compareAndSet only stores into an empty slot, so when two threads resolve a slot at
            // once, the loser's holder is dropped and both return the winner's, failure included.
            cells.compareAndSet(index, null, new CursorLinker(value, error));
            return cells.get(index);
        }

        /**
         * Returns the linked value or rethrows the stored failure.
         */
        Object get() {
            // A stored failure is thrown again rather than retried, so a slot that once failed
            // fails on every later read.
            if (error != null) throw error;
            return value;
        }

        /**
         * Invokes a call-site bootstrap and checks the site's type against the requested one.
         */
        static Object bootstrapSite(MethodHandle bootstrap, Object... arguments) {
            try {
                Object result = bootstrap.invokeWithArguments(arguments);
                if (!(result instanceof CallSite callSite)) throw new ClassCastException();
                // The target type must equal the MethodType at index 2 exactly; a mismatch's
                // WrongMethodTypeException is wrapped in BootstrapMethodError below.
                if (!callSite.getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
                return callSite;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Invokes a constant bootstrap and converts its result to the requested type.
         */
        static Object bootstrapConstant(MethodHandle bootstrap, Object... arguments) {
            try {
                // A handle with fewer than two parameters, or whose first is not Lookup, fails
                // with a BootstrapMethodError that has no cause.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                // The identity handle for the requested class converts the Object result; with
                // int.class, as every read here passes, a result that cannot convert to int fails
                // and is wrapped below.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Maps a reflective lookup failure to the matching linkage error.
         */
        static LinkageError failure(ReflectiveOperationException cause) {
            // Otherwise the error follows the exception type; for example, NoSuchMethodException
            // gives NoSuchMethodError, and an unlisted reflective failure gives
            // IncompatibleClassChangeError.
            if (cause.getCause() instanceof LinkageError e) return e;
            LinkageError e = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) e = new IllegalAccessError(cause.getMessage());
            if (cause instanceof NoSuchMethodException) e = new NoSuchMethodError(cause.getMessage());
            if (cause instanceof NoSuchFieldException) e = new NoSuchFieldError(cause.getMessage());
            // The cause is the exception's own cause when it has one, else the exception itself.
            e.initCause(cause.getCause() == null ? cause : cause.getCause());
            return e;
        }

        /**
         * Rethrows any throwable without declaring it.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // The cast to T is erased, so the throwable leaves unchanged without a
            // checked-exception declaration; the RuntimeException return is never produced.
            throw (T) thrown;
        }
    }

    /**
     * Reads a linked int constant, resolving it through the bootstrap on first use.
     */
    private static int readConstant0() {
        // Slot 0 holds this constant, slot 1 the bootstrap handle, and slots 2 to 4 back
        // readConstant1 to readConstant3.
        CursorLinker linked = CursorLinker.cells.get(0);
        if (linked == null) {
            try {
                // The bootstrap receives a lookup on this class, a name, int.class, a long and an
                // int, in bootstrapType's order; a LinkageError from bootstrapHandle is also
                // caught here and stored in slot 0.
                linked = CursorLinker.keep(0, CursorLinker.bootstrapConstant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, -8375215013036141055L, 1546910780), null);
            } catch (LinkageError e) {
                linked = CursorLinker.keep(0, null, e);
            }
        }
        return (int) linked.get();
    }

    /**
     * Resolves the static method a on Bootstraps once and caches the handle in slot 1 for every
     * constant read.
     */
    private static MethodHandle bootstrapHandle() {
        CursorLinker linked = CursorLinker.cells.get(1);
        if (linked == null) {
            try {
                linked = CursorLinker.keep(1, MethodHandles.lookup().findStatic(Bootstraps.class, "a", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                // Reflective lookup failures are turned into the matching LinkageError before
                // being cached.
                linked = CursorLinker.keep(1, null, CursorLinker.failure(e));
            } catch (LinkageError e) {
                linked = CursorLinker.keep(1, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // Lookup, String, Class, long, int, returning Object: the argument shape each read below
        // passes to bootstrapConstant.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static int readConstant1() {
        CursorLinker linked = CursorLinker.cells.get(2);
        if (linked == null) {
            try {
                // Same pattern as readConstant0 with slot 2; a handle failure cached in slot 1 is
                // rethrown and stored here as well.
                linked = CursorLinker.keep(2, CursorLinker.bootstrapConstant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class, -8688322350686141224L, 909652265), null);
            } catch (LinkageError e) {
                linked = CursorLinker.keep(2, null, e);
            }
        }
        return (int) linked.get();
    }

    private static int readConstant2() {
        CursorLinker linked = CursorLinker.cells.get(3);
        if (linked == null) {
            try {
                linked = CursorLinker.keep(3, CursorLinker.bootstrapConstant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class, -5110204446714060612L, 719719799), null);
            } catch (LinkageError e) {
                linked = CursorLinker.keep(3, null, e);
            }
        }
        return (int) linked.get();
    }

    private static int readConstant3() {
        CursorLinker linked = CursorLinker.cells.get(4);
        if (linked == null) {
            try {
                // Slot 4 is the last of the five cells the array was sized for.
                linked = CursorLinker.keep(4, CursorLinker.bootstrapConstant(bootstrapHandle(), MethodHandles.lookup(), "d", int.class, -7659207482745513792L, -1966396846), null);
            } catch (LinkageError e) {
                linked = CursorLinker.keep(4, null, e);
            }
        }
        return (int) linked.get();
    }

}

/*
 * Walks an immutable list of Integers by position, with a stack of pushed elements that is drained
 * before the list. advance returns a Step holding the next element and a new cursor, and push
 * returns a new cursor with tagged values prepended to the pending Chain, so an existing cursor
 * never changes and any earlier one can be reused. The error message and branch constants come
 * from private static helpers that link each value once through a method handle and cache it, or
 * its linking error, in a static cell array shared by every instance.
 */
package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * items is the base sequence, index the next position in it, and chain the pushed elements still
 * to come, null when there are none.
 */
public record Cursor2(List items, int index, Chain chain) {

    /**
     * Copies items into an unmodifiable list so later changes to the caller's list do not show
     * through; List.copyOf throws NullPointerException on a null list or element. index may equal
     * the size, which marks a cursor with no base items left.
     */
    public Cursor2(List items, int index, Chain chain) {
        List values = List.copyOf(items);
        // The message comes from stringConstant, so a failed link there surfaces as its
        // LinkageError in place of the IllegalArgumentException.
        if (index < 0 || index > values.size()) throw new IllegalArgumentException(stringConstant());
        this.items = values;

        this.index = index;

        this.chain = chain;
    }

    /**
     * Starts at position 0 with nothing pushed.
     */
    public static Cursor2 of(List values) {
        return new Cursor2(List.copyOf(values), 0, null);
    }

    /**
     * Returns null at the end, otherwise the next element together with the cursor that follows
     * it.
     */
    public Step advance() {
        // Pushed elements come before base items, and taking one leaves index where it is.
        // Example: with chain a→b and index 2, two calls yield a and then b, and the cursor still
        // stands at 2.
        if (chain != null) {
            return new Step(chain.head(), new Cursor2(items, index, chain.tail()));
        }

        // No chain and no base items left, so this is the end; the loop below returns only once
        // intConstant2 reads zero, and each cached constant reads the same on every call.
        if (index == items.size()) {
            if (intConstant1() == 0) {
                while (true) {
                    if (intConstant2() == 0) return null;
                }
            }
            return null;
        }

        // The item goes into Indexed's first component with a null second, unlike pushed elements,
        // which carry their tag there; the cast throws ClassCastException for an element that is
        // not an Integer.
        return new Step(new Indexed((Integer) items.get(index), null), new Cursor2(items, index + 1, null));
    }

    /**
     * Returns a cursor that yields values in order, each tagged, before anything already pending.
     * A non-null stats receives values.size() through addBa. values is only read here, so a null
     * values throws NullPointerException.
     */
    public Cursor2 push(int tag, List values, StepCounter stats) {
        // break counting skips the spin loop at the end of this block; on every path control
        // reaches the chain building below.
        counting: {
            if (stats != null) {
                if (intConstant3() == 0) {
                    while (true) {
                        if (intConstant3() == 0) break;
                    }
                }
                stats.addBa(values.size());
                if (intConstant4() != 0) break counting;
            }
            while (true) {
                if (intConstant1() == 0) break;
            }
        }
        // Building from the last value backwards puts values[0] at the head. Example: with chain x
        // and values [5, 7], the loop gives 5→7→x, so advance returns 5, then 7, then x.
        Chain next = chain;
        // The tag is boxed into Indexed's second component; the cast throws ClassCastException for
        // a value that is not an Integer.
        for (int i = values.size() - 1; i >= 0; i--) next = new Chain(new Indexed((Integer) values.get(i), tag), next);
        Cursor2 pushed;
        // An empty values leaves next identical to chain, and this is returned so a caller such as
        // Progress.push can tell by identity that nothing was pushed.
        if (next == chain) {
            if (intConstant1() == 0) {
                while (true) {
                    if (intConstant4() == 0) break;
                }
            }
            pushed = this;
        } else {
            pushed = new Cursor2(items, index, next);
            if (intConstant2() != 0) return pushed;
        }
        while (true) {
            if (intConstant2() == 0) break;
        }
        return pushed;
    }

    // Each constant is linked once through a ConstantDecoder bootstrap method and cached in its cell.
    private static String stringConstant() {
        // Slot 0; a failed link is cached too, so every later call rethrows the same LinkageError.
        LinkCell linked = LinkCell.cells.get(0);
        if (linked == null) try {
            linked = LinkCell.keep(0, LinkCell.constant(stringHandle(), MethodHandles.lookup(), "", String.class, "", -1210990206), null);
        } catch (LinkageError error) {
            linked = LinkCell.keep(0, null, error);
        }
        return (String) linked.get();
    }

    private static MethodHandle stringHandle() {
        // Slot 1 holds the static handle found on ConstantDecoder with stringType's signature;
        // findStatic failures become LinkageErrors through failure and are cached.
        LinkCell linked = LinkCell.cells.get(1);
        if (linked == null) try {
            linked = LinkCell.keep(1, MethodHandles.lookup().findStatic(ConstantDecoder.class, "a", stringType()), null);
        } catch (ReflectiveOperationException error) {
            linked = LinkCell.keep(1, null, LinkCell.failure(error));
        } catch (LinkageError error) {
            linked = LinkCell.keep(1, null, error);
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType stringType() {
        // Parameters are a Lookup, a name, a Class, a String and an int, returning String.
        return MethodType.methodType(String.class, MethodHandles.Lookup.class, String.class, Class.class, String.class, int.class);
    }

    private static int intConstant1() {
        // Slots 2, 4, 5 and 6 all use the handle in slot 3 and differ only in their long and int
        // arguments.
        LinkCell linked = LinkCell.cells.get(2);
        if (linked == null) try {
            linked = LinkCell.keep(2, LinkCell.constant(intHandle(), MethodHandles.lookup(), "", int.class, -6310019600326087335L, 634545778), null);
        } catch (LinkageError error) {
            linked = LinkCell.keep(2, null, error);
        }
        return (int) linked.get();
    }

    private static MethodHandle intHandle() {
        // Slot 3, looked up by whichever int constant is read first.
        LinkCell linked = LinkCell.cells.get(3);
        if (linked == null) try {
            linked = LinkCell.keep(3, MethodHandles.lookup().findStatic(ConstantDecoder.class, "a", intType()), null);
        } catch (ReflectiveOperationException error) {
            linked = LinkCell.keep(3, null, LinkCell.failure(error));
        } catch (LinkageError error) {
            linked = LinkCell.keep(3, null, error);
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType intType() {
        // Returns Object, so LinkCell.constant converts the result to int.
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class);
    }

    private static int intConstant2() {
        LinkCell linked = LinkCell.cells.get(4);
        if (linked == null) try {
            linked = LinkCell.keep(4, LinkCell.constant(intHandle(), MethodHandles.lookup(), "", int.class, 7304393509526799672L, -1540736634), null);
        } catch (LinkageError error) {
            linked = LinkCell.keep(4, null, error);
        }
        return (int) linked.get();
    }

    private static int intConstant3() {
        LinkCell linked = LinkCell.cells.get(5);
        if (linked == null) try {
            linked = LinkCell.keep(5, LinkCell.constant(intHandle(), MethodHandles.lookup(), "", int.class, -1633882148866947667L, 570320053), null);
        } catch (LinkageError error) {
            linked = LinkCell.keep(5, null, error);
        }
        return (int) linked.get();
    }

    private static int intConstant4() {
        LinkCell linked = LinkCell.cells.get(6);
        if (linked == null) try {
            linked = LinkCell.keep(6, LinkCell.constant(intHandle(), MethodHandles.lookup(), "", int.class, 437247842902545062L, -697910962), null);
        } catch (LinkageError error) {
            linked = LinkCell.keep(6, null, error);
        }
        return (int) linked.get();
    }

    private static final class LinkCell {
        /**
         * Seven slots, each filled at most once: 0 string, 1 string handle, 3 int handle, and 2,
         * 4, 5 and 6 ints.
         */
        static final AtomicReferenceArray<LinkCell> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;

        LinkCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static LinkCell keep(int id, Object value, LinkageError error) {
            // compareAndSet lets only the first cell into a slot; a thread that loses a race gets
            // the winner's cell back, so all callers see a single result.
            cells.compareAndSet(id, null, new LinkCell(value, error));
            return cells.get(id);
        }

        Object get() {
            // Rethrows the same cached error object on every call.
            if (error != null) throw error;
            return value;
        }

        static Object site(MethodHandle bsm, Object... args) {
            try {
                Object out = bsm.invokeWithArguments(args);
                if (!(out instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) out).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return out;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bsm, Object... args) {
            try {
                // Rejects handles taking fewer than two parameters or not starting with Lookup,
                // invokes with args, then passes the result through identity of the Class in
                // args[2], which unboxes it for int.class. Errors pass through unchanged, and any
                // other throwable is wrapped in BootstrapMethodError.
                if (bsm.type().parameterCount() < 2 || bsm.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) args[2]).invoke(bsm.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A LinkageError cause is returned as is; otherwise IllegalAccessException,
            // NoSuchMethodException and NoSuchFieldException map to their Error counterparts and
            // anything else to IncompatibleClassChangeError, with the cause, or the exception
            // itself when there is none, attached.
            if (thrown.getCause() instanceof LinkageError) return (LinkageError) thrown.getCause();
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) error = new IllegalAccessError(thrown.getMessage());
            if (thrown instanceof NoSuchMethodException) error = new NoSuchMethodError(thrown.getMessage());
            if (thrown instanceof NoSuchFieldException) error = new NoSuchFieldError(thrown.getMessage());
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}

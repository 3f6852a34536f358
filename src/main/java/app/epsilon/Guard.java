/*
 * Guards reads of a ValueSmoother slot. read first runs checkState, which throws
 * IllegalStateException when the mode is DEFAULT and the smoother's secondary holds the slot. It
 * then returns the smoother's mode, or 1 when that mode equals a lazily decoded value. Every
 * decoded int and the exception message come from a decoder method resolved by handle, each kept
 * in its own write-once slot of the nested LinkCell array, and a resolution failure is stored the
 * same way and rethrown on later calls.
 */
package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

public record Guard(ValueSmoother handle, StepKind mode, int slot) {
    // The decoded flags decide whether a spin loop runs; each loop exits once its flag reads zero.
    public int read() { checkState();
        // When the smoother's mode differs from the decoded active mode, the result is that mode.
        // When they match, the result is 1; for example, a mode of 3 against a decoded 3 yields 1.
        int v;
        if (handle.mode != activeMode()) {
            if (flagOne()==0) { while (true) { if (flagTwo()==0) break;
                    }
            }
            v = handle.mode;
        } else {
            v = 1;
            // With a nonzero third flag, the matching case returns 1 at once and skips the closing
            // spin on the fourth flag.
            if (flagThree()!=0) return v;
        }
        while (true) { if (flagFour()==0) break;
            }
        return v;
    }

    // Throws when the slot is held while the guard is in DEFAULT mode.
    final void checkState() {
        if (mode == StepKind.DEFAULT) {
            if (flagOne()==0) { while (true) { if (flagThree()==0) break;
                    }
            }
            // The hold check runs only in DEFAULT mode, so other modes never throw here.
            if (handle.secondary.isHeld(slot)) {
                if (flagOne()==0) { while (true) { if (flagFour()==0) break;
                        }
                }
                // The message is decoded only when throwing, so a failed decode surfaces as a
                // LinkageError instead of the IllegalStateException.
                throw new IllegalStateException(message());
            }
        }
    }

    /**
     * Decodes into cell 0 on first use. Racing callers may both decode, but compareAndSet keeps
     * only the first cell, so all later calls see one value or one error.
     */
    private static int activeMode() {
        LinkCell cell = LinkCell.cells.get(0);
        if (cell == null) {
            try { cell = LinkCell.keep(0, LinkCell.constant(decoderHandle(), MethodHandles.lookup(), "", int.class, -4707587653485728744L, -795372446), null); }
            catch (LinkageError e) { cell = LinkCell.keep(0, null, e); }
        }
        return (int) cell.get();
    }
    /**
     * Finds static method a on ConstantDecoder with type (Lookup, String, Class, long, int)
     * returning Object and keeps it in cell 1. A reflective failure is converted by failure and
     * stored, so it is never retried.
     */
    private static MethodHandle decoderHandle() {
        LinkCell cell = LinkCell.cells.get(1);
        if (cell == null) {
            try { cell = LinkCell.keep(1, MethodHandles.lookup().findStatic(ConstantDecoder.class, "a", decoderType()), null); }
            catch (ReflectiveOperationException e) { cell = LinkCell.keep(1, null, LinkCell.failure(e)); }
            catch (LinkageError e) { cell = LinkCell.keep(1, null, e); }
        }
        return (MethodHandle) cell.get();
    }
    private static MethodType decoderType() {
        Class<?>[] sig = { MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class };
        return MethodType.methodType(Object.class, sig);
    }
    /**
     * flagOne to flagFour use cells 2 to 5, each with its own argument pair. Sharing an index with
     * another accessor would return that accessor's value.
     */
    private static int flagOne() {
        LinkCell cell = LinkCell.cells.get(2);
        if (cell == null) {
            try { cell = LinkCell.keep(2, LinkCell.constant(decoderHandle(), MethodHandles.lookup(), "", int.class, 6268596100886684744L, -2039332467), null); }
            catch (LinkageError e) { cell = LinkCell.keep(2, null, e); }
        }
        return (int) cell.get();
    }
    private static int flagTwo() {
        LinkCell cell = LinkCell.cells.get(3);
        if (cell == null) {
            try { cell = LinkCell.keep(3, LinkCell.constant(decoderHandle(), MethodHandles.lookup(), "", int.class, -6332205089342481124L, -398741623), null); }
            catch (LinkageError e) { cell = LinkCell.keep(3, null, e); }
        }
        return (int) cell.get();
    }
    private static int flagThree() {
        LinkCell cell = LinkCell.cells.get(4);
        if (cell == null) {
            try { cell = LinkCell.keep(4, LinkCell.constant(decoderHandle(), MethodHandles.lookup(), "", int.class, 9060938972770687695L, 1225788326), null); }
            catch (LinkageError e) { cell = LinkCell.keep(4, null, e); }
        }
        return (int) cell.get();
    }
    private static int flagFour() {
        LinkCell cell = LinkCell.cells.get(5);
        if (cell == null) {
            try { cell = LinkCell.keep(5, LinkCell.constant(decoderHandle(), MethodHandles.lookup(), "", int.class, 2237190759863899485L, 2056059025), null); }
            catch (LinkageError e) { cell = LinkCell.keep(5, null, e); }
        }
        return (int) cell.get();
    }
    private static String message() {
        LinkCell cell = LinkCell.cells.get(6);
        if (cell == null) {
            try { cell = LinkCell.keep(6, LinkCell.constant(messageHandle(), MethodHandles.lookup(), "", String.class, "",
                    387632746), null); }
            catch (LinkageError e) { cell = LinkCell.keep(6, null, e); }
        }
        return (String) cell.get();
    }
    /**
     * Looks up the same name a with the String-typed signature, so it resolves a different method
     * from decoderHandle; kept in cell 7.
     */
    private static MethodHandle messageHandle() {
        LinkCell cell = LinkCell.cells.get(7);
        if (cell == null) {
            try { cell = LinkCell.keep(7, MethodHandles.lookup().findStatic(ConstantDecoder.class, "a", messageType()), null); }
            catch (ReflectiveOperationException e) { cell = LinkCell.keep(7, null, LinkCell.failure(e)); }
            catch (LinkageError e) { cell = LinkCell.keep(7, null, e); }
        }
        return (MethodHandle) cell.get();
    }
    private static MethodType messageType() {
        Class<?>[] sig = { MethodHandles.Lookup.class, String.class, Class.class, String.class, int.class };
        return MethodType.methodType(String.class, sig);
    }

    /**
     * The array length must cover every index used here: 0 to 7, with message in cell 6.
     */
    private static final class LinkCell {
        static final AtomicReferenceArray<LinkCell> cells = new AtomicReferenceArray<>(8);
        final Object value; final LinkageError error;
        LinkCell(Object v, LinkageError e) { value = v; error = e; }
        static LinkCell keep(int i, Object v, LinkageError e) { cells.compareAndSet(i, null, new LinkCell(v, e)); return cells.get(i); }
        Object get() { if (error != null) throw error; return value; }
        static Object site(MethodHandle bsm, Object... args) {
            try { Object s = bsm.invokeWithArguments(args); if (!(s instanceof CallSite)) throw new ClassCastException(); if (!((CallSite) s).getTarget().type().equals(args[2])) throw new WrongMethodTypeException(); return s; }
            catch (Error e) { throw e; } catch (Throwable x) { throw new BootstrapMethodError(x); }
        }
        static Object constant(MethodHandle bsm, Object... args) {
            try { if (bsm.type().parameterCount() < 2 || bsm.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError(); return MethodHandles.identity((Class<?>) args[2]).invoke(bsm.invokeWithArguments(args)); }
            catch (Error e) { throw e; } catch (Throwable x) { throw new BootstrapMethodError(x); }
        }
        /**
         * A LinkageError cause is returned as is. Otherwise IllegalAccessException,
         * NoSuchMethodException and NoSuchFieldException map to their Error counterparts and
         * anything else to IncompatibleClassChangeError, with the cause, or the exception itself,
         * attached.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
            LinkageError linked = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) linked = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) linked = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException) linked = new NoSuchFieldError(e.getMessage());
            linked.initCause(e.getCause() == null ? e : e.getCause()); return linked;
        }
        @SuppressWarnings("unchecked") static <T extends Throwable> RuntimeException pass(Throwable t) throws T { throw (T) t; }
    }
}

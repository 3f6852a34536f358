/*
 * Reads one sample of a channel through its source context by way of the static sampleAt, which
 * refuses a null sampler or a null channel with an IllegalStateException. The flags that choose
 * the path to that throw, and its message, are decoded on demand through a method handle. Each
 * decoded value is kept write-once in the nested LinkCell array, so every call sees the same
 * value, and a decode failure is stored and rethrown the same way.
 */
package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

record Sampler3(EvalContext source, Keyframe filter, Transform2 channel) {
    // Throws unless both the sampler and its channel are present.
    static double sampleAt(Sampler3 sampler, int sample) {
        // The labelled block lets the null-channel case leave early. A nonzero first flag breaks
        // straight to the throw; otherwise the path falls into the third-flag spin and then
        // throws. A null sampler goes to that spin directly.
        check: {
            if (sampler != null) {
                // flagOne is read here and again below; its cell never changes once stored, so
                // both reads agree.
                if (flagOne() == 0) { while (true) { if (flagTwo() == 0) break; } }
                // Only channel is checked, so a null source with a present channel throws
                // NullPointerException from valueAt instead.
                if (sampler.channel != null) {
                    return sampler.source.valueAt(sampler.channel, sample);
                }
                if (flagOne() != 0) break check;
            }
            while (true) { if (flagThree() == 0) break; }
        }
        // Every path that does not return ends here. Decoding the message can itself fail with a
        // LinkageError, which then replaces the IllegalStateException.
        throw new IllegalStateException(message());
    }

    private static int flagOne() {
        LinkCell cell = LinkCell.cells.get(0);
        if (cell == null) {
            try { cell = LinkCell.keep(0, LinkCell.constant(decoderHandle(), MethodHandles.lookup(), "", int.class, 6860895327613671379L, 527481869), null); }
            catch (LinkageError e) { cell = LinkCell.keep(0, null, e); }
        }
        return (int) cell.get();
    }
    /**
     * Resolves ConstantDecoder's static a with type (Lookup, String, Class, long, int) returning
     * Object. A reflective failure is converted by failure and stored in cell 1, so it is never
     * retried.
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
    private static int flagTwo() {
        LinkCell cell = LinkCell.cells.get(2);
        if (cell == null) {
            try { cell = LinkCell.keep(2, LinkCell.constant(decoderHandle(), MethodHandles.lookup(), "", int.class, 1042307329918029296L, 354990949), null); }
            catch (LinkageError e) { cell = LinkCell.keep(2, null, e); }
        }
        return (int) cell.get();
    }
    private static int flagThree() {
        LinkCell cell = LinkCell.cells.get(3);
        if (cell == null) {
            try { cell = LinkCell.keep(3, LinkCell.constant(decoderHandle(), MethodHandles.lookup(), "", int.class, -172766694772274502L, 498763738), null); }
            catch (LinkageError e) { cell = LinkCell.keep(3, null, e); }
        }
        return (int) cell.get();
    }
    /**
     * Uses messageHandle because its argument and result are String, unlike the int flags; stored
     * in cell 4.
     */
    private static String message() {
        LinkCell cell = LinkCell.cells.get(4);
        if (cell == null) {
            try { cell = LinkCell.keep(4, LinkCell.constant(messageHandle(), MethodHandles.lookup(), "", String.class, "",
                    -1258321936), null); }
            catch (LinkageError e) { cell = LinkCell.keep(4, null, e); }
        }
        return (String) cell.get();
    }
    private static MethodHandle messageHandle() {
        LinkCell cell = LinkCell.cells.get(5);
        if (cell == null) {
            try { cell = LinkCell.keep(5, MethodHandles.lookup().findStatic(ConstantDecoder.class, "a", messageType()), null); }
            catch (ReflectiveOperationException e) { cell = LinkCell.keep(5, null, LinkCell.failure(e)); }
            catch (LinkageError e) { cell = LinkCell.keep(5, null, e); }
        }
        return (MethodHandle) cell.get();
    }
    private static MethodType messageType() {
        Class<?>[] sig = { MethodHandles.Lookup.class, String.class, Class.class, String.class, int.class };
        return MethodType.methodType(String.class, sig);
    }

    /**
     * There are six cells: the flags use 0, 2 and 3, the decoder 1, the message 4 and the message
     * handle 5.
     */
    private static final class LinkCell {
        static final AtomicReferenceArray<LinkCell> cells = new AtomicReferenceArray<>(6);
        final Object value; final LinkageError error;
        LinkCell(Object v, LinkageError e) { value = v; error = e; }
        /**
         * compareAndSet lets only the first cell stored at an index survive. Reading back the
         * stored cell gives a caller that lost the race the winner's value.
         */
        static LinkCell keep(int i, Object v, LinkageError e) { cells.compareAndSet(i, null, new LinkCell(v, e)); return cells.get(i); }
        /**
         * A stored error is rethrown on every call, so a decode that failed once fails the same
         * way each time.
         */
        Object get() { if (error != null) throw error; return value; }
        static Object site(MethodHandle bsm, Object... args) {
            try { Object s = bsm.invokeWithArguments(args); if (!(s instanceof CallSite)) throw new ClassCastException(); if (!((CallSite) s).getTarget().type().equals(args[2])) throw new WrongMethodTypeException(); return s; }
            catch (Error e) { throw e; } catch (Throwable x) { throw new BootstrapMethodError(x); }
        }
        static Object constant(MethodHandle bsm, Object... args) {
            try { if (bsm.type().parameterCount() < 2 || bsm.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError(); return MethodHandles.identity((Class<?>) args[2]).invoke(bsm.invokeWithArguments(args)); }
            catch (Error e) { throw e; } catch (Throwable x) { throw new BootstrapMethodError(x); }
        }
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

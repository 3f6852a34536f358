/*
 * Decides whether a menu kind is reachable under a reach mode and an integer range. canReach picks
 * a distance constant according to the kind, then compares it with minRange and maxRange in the
 * way the mode selects. Each constant comes from a private static helper. On its first call, a
 * helper invokes ConstantDecoder.a through a method handle and stores either the result or the
 * linkage failure in a shared LinkCache cell, and later calls only read that cell.
 */
package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * mode selects the comparison. In LINEAR mode minRange and maxRange both bound the distance, while
 * SQUARED mode uses only minRange.
 */
public record Reach(ReachMode mode, int minRange, int maxRange) {
    /**
     * Returns true only for the kind and mode pairs handled in the switch below; every other
     * combination yields false.
     */
    boolean canReach(MenuKind kind) {
        int distance;
        // EXTENDED takes its distance from cell 3 and every other kind from cell 4, so this branch
        // only chooses which decoded constant is used.
        if (kind == MenuKind.EXTENDED) {
            // Calling these helpers forces their cells to link, so a linkage failure here escapes
            // canReach as an error.
            if (dynamicInt0() == 0) while (dynamicInt1() != 0);
            distance = dynamicInt2();
            while (dynamicInt0() != 0);
        } else {
            distance = dynamicInt3();
            if (dynamicInt4() == 0) while (dynamicInt0() != 0);
        }

        // A null kind passes the equality check above but makes this enum switch throw
        // NullPointerException.
        return switch (kind) {
            case EXTENDED,
                 NORMAL -> {
                // Both bounds are inclusive: with minRange 2 and maxRange 5, a distance of 3
                // yields true and a distance of 6 yields false.
                if (mode == ReachMode.LINEAR) {
                    if (dynamicInt1() == 0) while (dynamicInt4() != 0);
                    if (minRange <= distance) {
                        if (dynamicInt0() == 0) while (dynamicInt0() != 0);
                        yield distance <= maxRange;
                    }
                    yield false;
                }
                // The squared distance is checked only against minRange, for example distance 3
                // with minRange 9 yields true; the int product overflows once the magnitude
                // exceeds 46340.
                if (mode == ReachMode.SQUARED) {
                    if (dynamicInt5() == 0) while (dynamicInt4() != 0);
                    yield minRange <= (distance * distance);
                }
                yield false;
            }

            case INSTANT,
                 DIRECT,
                 STATIC -> {
                // These kinds ignore the distance and both ranges, and only FIXED mode accepts
                // them.
                if (mode == ReachMode.FIXED) {
                    if (dynamicInt1() == 0) while (dynamicInt1() != 0);
                    yield true;
                }
                yield false;
            }

            // Any other MenuKind constant is rejected.
            default ->
                false;
        };
    }

    // Lazily linked bootstrap results, cached once per cell.
    private static final class LinkCache {
        /**
         * Seven cells, one per helper below: cell 1 holds the decoder handle and the others hold
         * int constants; a null cell means it is not linked yet.
         */
        static final AtomicReferenceArray<LinkCache> cells = new AtomicReferenceArray<>(7);
        final Object value; final LinkageError error;
        LinkCache(Object value, LinkageError error) { this.value = value; this.error = error; }
        /**
         * compareAndSet keeps only the first result stored in a cell, so threads that race here
         * all get back the same winner, even when that winner is a cached error.
         */
        static LinkCache keep(int cell, Object value, LinkageError error) { cells.compareAndSet(cell, null, new LinkCache(value, error)); return cells.get(cell); }
        /**
         * A cached LinkageError is rethrown on every call, so a failed link is never retried.
         */
        Object get() { if (error != null) { throw error; } return value; }
        /**
         * Runs a call-site bootstrap and requires a CallSite whose target type equals
         * arguments[2]; any non-Error throwable becomes a BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try { Object made = bootstrap.invokeWithArguments(arguments); if (!(made instanceof CallSite)) { throw new ClassCastException(); } if (!((CallSite) made).getTarget().type().equals(arguments[2])) { throw new WrongMethodTypeException(); } return made; }
            catch (Error error) { throw error; }
            catch (Throwable thrown) { throw new BootstrapMethodError(thrown); }
        }
        /**
         * The bootstrap must take at least two parameters and have a Lookup first. Its result is
         * passed through an identity handle of the class in arguments[2], so a result of the wrong
         * type fails there.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try { if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) { throw new BootstrapMethodError(); } return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments)); }
            catch (Error error) { throw error; }
            catch (Throwable thrown) { throw new BootstrapMethodError(thrown); }
        }
        /**
         * Maps a reflective failure to IllegalAccessError, NoSuchMethodError, NoSuchFieldError or
         * else IncompatibleClassChangeError; a cause that is already a LinkageError is returned
         * unchanged.
         */
        static LinkageError failure(ReflectiveOperationException thrown) { if (thrown.getCause() instanceof LinkageError) { return (LinkageError) thrown.getCause(); } LinkageError error = new IncompatibleClassChangeError(thrown.getMessage()); if (thrown instanceof IllegalAccessException) { error = new IllegalAccessError(thrown.getMessage()); } if (thrown instanceof NoSuchMethodException) { error = new NoSuchMethodError(thrown.getMessage()); } if (thrown instanceof NoSuchFieldException) { error = new NoSuchFieldError(thrown.getMessage()); } error.initCause(thrown.getCause() == null ? thrown : thrown.getCause()); return error; }
        /**
         * Rethrows any throwable without a checked declaration, through the unchecked generic
         * cast.
         */
        @SuppressWarnings("unchecked") static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T { throw (T) thrown; }
    }

    private static int dynamicInt0() {
        LinkCache linked = LinkCache.cells.get(0);
        // Only a LinkageError, BootstrapMethodError included, is cached in cell 0; any other Error
        // leaves the cell null, so the next call tries again.
        if (linked == null) { try { linked = LinkCache.keep(0, LinkCache.constant(dynamicHandle(), MethodHandles.lookup(), "a", int.class, 4956563750249376766L, 1773519879), null); } catch (LinkageError error) { linked = LinkCache.keep(0, null, error); } }
        return (int) linked.get();
    }

    /**
     * Looks up the static ConstantDecoder.a with the dynamicType signature and caches it in cell
     * 1; a reflective failure is converted by failure before it is cached.
     */
    private static MethodHandle dynamicHandle() {
        LinkCache linked = LinkCache.cells.get(1);
        if (linked == null) { try { linked = LinkCache.keep(1, MethodHandles.lookup().findStatic(ConstantDecoder.class, "a", dynamicType()), null); } catch (ReflectiveOperationException error) { linked = LinkCache.keep(1, null, LinkCache.failure(error)); } catch (LinkageError error) { linked = LinkCache.keep(1, null, error); } }
        return (MethodHandle) linked.get();
    }

    /**
     * Builds the type (Lookup, String, Class, long, int) to Object, which matches the argument
     * order that each helper passes to constant.
     */
    private static MethodType dynamicType() {
        java.lang.Class<?>[] parameters = new java.lang.Class<?>[5];
        parameters[0] = MethodHandles.Lookup.class;
        parameters[1] = String.class;
        parameters[2] = Class.class;
        parameters[3] = long.class;
        parameters[4] = int.class;
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * dynamicInt1 through dynamicInt5 follow the pattern of dynamicInt0, using cells 2 to 6 with
     * their own name and key arguments.
     */
    private static int dynamicInt1() {
        LinkCache linked = LinkCache.cells.get(2);
        if (linked == null) { try { linked = LinkCache.keep(2, LinkCache.constant(dynamicHandle(), MethodHandles.lookup(), "b", int.class, -5283354924466855332L, -900259638), null); } catch (LinkageError error) { linked = LinkCache.keep(2, null, error); } }
        return (int) linked.get();
    }

    private static int dynamicInt2() {
        LinkCache linked = LinkCache.cells.get(3);
        if (linked == null) { try { linked = LinkCache.keep(3, LinkCache.constant(dynamicHandle(), MethodHandles.lookup(), "c", int.class, 5101152956803636406L, -874087550), null); } catch (LinkageError error) { linked = LinkCache.keep(3, null, error); } }
        return (int) linked.get();
    }

    private static int dynamicInt3() {
        LinkCache linked = LinkCache.cells.get(4);
        if (linked == null) { try { linked = LinkCache.keep(4, LinkCache.constant(dynamicHandle(), MethodHandles.lookup(), "c", int.class, -6968530480547199007L, -528971919), null); } catch (LinkageError error) { linked = LinkCache.keep(4, null, error); } }
        return (int) linked.get();
    }

    private static int dynamicInt4() {
        LinkCache linked = LinkCache.cells.get(5);
        if (linked == null) { try { linked = LinkCache.keep(5, LinkCache.constant(dynamicHandle(), MethodHandles.lookup(), "d", int.class, -3431747038807742529L, -1261994658), null); } catch (LinkageError error) { linked = LinkCache.keep(5, null, error); } }
        return (int) linked.get();
    }

    private static int dynamicInt5() {
        LinkCache linked = LinkCache.cells.get(6);
        if (linked == null) { try { linked = LinkCache.keep(6, LinkCache.constant(dynamicHandle(), MethodHandles.lookup(), "c", int.class, -5201862522973562736L, 892137220), null); } catch (LinkageError error) { linked = LinkCache.keep(6, null, error); } }
        return (int) linked.get();
    }
}

/*
 * Walks a line segment through a grid of integer cells, calling an IntTriPredicate on each cell it
 * enters and stopping at the first one accepted. traverse first works out, per axis, the starting
 * cell, the step direction and the parametric distance to the next cell boundary. It then keeps
 * advancing along whichever axis has the nearest boundary. Array sizes, loop bounds, some axis
 * indices and the interpolation factors are values resolved lazily through ConstantDecoder.a.
 * These are cached in Linkage slots, with slot 1 holding the shared bootstrap handle.
 */
package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

final class RayTraversal {
    private RayTraversal() { }

    // Steps through the grid cells along the segment and stops at the first cell the visitor accepts.
    static boolean traverse(Vec3 start, Vec3 end, IntTriPredicate visitor) {
        // Equal endpoints give false at once, and the visitor is never called, not even for the
        // cell containing the point.
        if (start.equals(end)) {
            if (cellInt0() == 0) {
                while (cellInt1() != 0) {
                }
                return false;
            }
            return false;
        }

        // The four per-axis arrays and the axis loop bound all come from resolved values. Index 0,
        // index 1 and the indices returned by cellInt10, cellInt14 and cellInt16 must fall inside
        // every array, or an ArrayIndexOutOfBoundsException follows.
        int[] block = new int[cellInt2()];
        int[] stepDir = new int[cellInt3()];
        double[] tDelta = new double[cellInt4()];
        double[] tNext = new double[cellInt5()];

        for (int axis = 0; axis < cellInt4(); axis++) {
            // Vec3.component must accept every axis index the loop reaches.
            double origin = start.component(axis);
            double terminus = end.component(axis);
            // tStart interpolates from end toward start and tEnd from start toward end, each by a
            // resolved factor; their difference sets this axis's direction and scale.
            double tStart = cellDouble6() * (origin - terminus) + terminus;
            double tEnd = cellDouble7() * (terminus - origin) + origin;
            block[axis] = MathHelper.floorToInt(tEnd);
            double delta = tStart - tEnd;
            // stepDir is +1, -1 or 0 by the sign of delta; a NaN delta also casts to 0.
            stepDir[axis] = (int) Math.signum(delta);
            // stepDir / delta equals 1 / |delta|: delta 4 gives 0.25 and delta -2 gives 0.5. An
            // axis that does not move takes a resolved constant instead of 0/0, which would be
            // NaN.
            tDelta[axis] = stepDir[axis] == 0 ? cellDouble8() : stepDir[axis] / delta;
            // frac is the position inside the starting cell, in [0, 1): tEnd -1.25 gives floor -2
            // and frac 0.75.
            double frac = tEnd - Math.floor(tEnd);
            // Moving positively, the distance to the next boundary is a resolved constant minus
            // frac; moving negatively or not at all, it is frac itself. Both are scaled by tDelta.
            tNext[axis] = tDelta[axis] * (stepDir[axis] > 0 ? cellDouble9() - frac : frac);
        }

        // The starting cell is tested before any step, so acceptance there returns true without
        // entering the loop.
        if (visitor.test(block[0], block[1], block[cellInt10()])) {
            if (cellInt11() == 0) {
                while (cellInt1() != 0) {
                }
                return true;
            }
            return true;
        }

        // The loop runs while at least one axis's next boundary is at or below its resolved limit,
        // and ends once every axis has passed its limit.
        while (tNext[0] <= cellDouble12() || tNext[1] <= cellDouble13() || tNext[cellInt14()] <= cellDouble15()) {
            int axis;
            // Picks the axis with the smallest tNext; because this comparison is strict, a tie
            // between axes 0 and 1 goes to the else branch. Example: tNext[0] 0.4 and tNext[1] 0.7
            // take this branch, which then compares 0.4 with tNext at index cellInt14().
            if (tNext[0] < tNext[1]) {
                axis = tNext[0] < tNext[cellInt14()] ? 0 : cellInt14();
            } else {
                axis = tNext[1] < tNext[cellInt16()] ? 1 : cellInt10();
            }
            // Crossing the boundary moves one cell along the chosen axis and pushes that axis's
            // next boundary one tDelta further. The other axes keep their pending crossings.
            block[axis] += stepDir[axis];
            tNext[axis] += tDelta[axis];

            // Each newly entered cell is tested in crossing order, and the first acceptance ends
            // the walk.
            if (visitor.test(block[0], block[1], block[cellInt10()])) {
                return true;
            }
        }

        // Reached when no cell was accepted before every boundary passed its limit.
        return false;
    }
    /**
     * Slot 0 holds an int read only on the equal-endpoint path.
     */
    private static int cellInt0() {
        Object v;
        Linkage s = Linkage.cells.get(0);
        if (s == null) {
            try {
                v = Linkage.constant(bootstrap(), MethodHandles.lookup(), "a", int.class, -3018561825759169036L, -246308145);
                s = Linkage.keep(0, v, (LinkageError) null);}
            catch (LinkageError e){
                s = Linkage.keep(0, null, e);
            }}
        return (int) s.get();
    }

    /**
     * Looks up ConstantDecoder.a once and caches the handle in slot 1. Every accessor here calls
     * this method, so a failed lookup ends up cached in each of their slots too.
     */
    private static MethodHandle bootstrap() {
        Object v;
        Linkage s = Linkage.cells.get(1);
        if (s == null) {
            try {
                MethodHandles.Lookup l = MethodHandles.lookup();
                v = l.findStatic(ConstantDecoder.class, "a", bootstrapType());
                s = Linkage.keep(1, v, (LinkageError) null);
            } catch (ReflectiveOperationException sfe) {
                // Reflective exceptions become a LinkageError, so the slot only ever holds an
                // Error.
                LinkageError failure = Linkage.failure(sfe);
                s = Linkage.keep(1, null, failure);
            } catch (LinkageError e) {
                s = Linkage.keep(1, null, e);
            }}
        return (MethodHandle) s.get();
    }

    /**
     * The handle shape (Lookup, String, Class, long, int) returning Object must match the
     * arguments each accessor passes.
     */
    private static MethodType bootstrapType() {
        Class[] args = {MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class};
        return MethodType.methodType(Object.class, args);
    }

    /**
     * Slot 2 holds an int read only in the loop conditions of the two early-return branches.
     */
    private static int cellInt1() {
        Object v;
        Linkage s = Linkage.cells.get(2);
        if (s == null) {
            try {
                v = Linkage.constant(bootstrap(), MethodHandles.lookup(), "d", int.class, 7271041167934351517L, 675057267);
                s = Linkage.keep(2, v, (LinkageError) null);}
            catch (LinkageError e){
                s = Linkage.keep(2, null, e);
            }}
        return (int) s.get();
    }

    // Lazily resolved values, each slot set once and then reused (including a resolution failure).
    private static final class Linkage{
        /**
         * Eighteen slots: 1 holds the handle and 0 and 2 through 17 hold the values, one per
         * accessor.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray(18);

        final Object value;

        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * The first entry stored in a slot wins; later callers, including racing threads, get that
         * same entry back.
         */
        static Linkage keep(int slot, Object value, LinkageError error) {
            cells.compareAndSet(slot, null, new Linkage(value, error));
            return cells.get(slot);
        }

        /**
         * Rethrows the cached error on every call instead of resolving again.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle handle, Object... args) {
            try {
                Object value = handle.invokeWithArguments(args);
                if (!(value instanceof CallSite call)) {
                    throw new ClassCastException();
                }
                if (!call.getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return call;
            } catch (Error e) {
                throw e;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Checks that the handle's first parameter is Lookup, then converts the result to the
         * class in args[2]. Errors propagate as they are, and any other throwable is wrapped in
         * BootstrapMethodError.
         */
        static Object constant(MethodHandle handle, Object... args) {
            try {
                if (handle.type().parameterCount() < 2 || handle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }

                Class type = (Class) args[2];
                MethodHandle coerce = MethodHandles.identity(type);
                Object value = handle.invokeWithArguments(args);
                return coerce.invoke(value);
            } catch (Error e) {
                throw e;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Maps a reflective exception to the matching LinkageError subtype, or reuses a
         * LinkageError cause, keeping the underlying cause chained.
         */
        static LinkageError failure(ReflectiveOperationException fault) {
            if (fault.getCause() instanceof LinkageError cause) {
                return cause;
            }

            LinkageError converted = new IncompatibleClassChangeError(fault.getMessage());
            if (fault instanceof IllegalAccessException) {
                converted = new IllegalAccessError(fault.getMessage());
            }
            if (fault instanceof NoSuchMethodException) {
                converted = new NoSuchMethodError(fault.getMessage());
            }
            if (fault instanceof NoSuchFieldException) {
                converted = new NoSuchFieldError(fault.getMessage());
            }

            converted.initCause(fault.getCause() == null ? fault : fault.getCause());
            return converted;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    /**
     * Slot 3 holds an int that sets the length of block.
     */
    private static int cellInt2() {
        Object v;
        Linkage s = Linkage.cells.get(3);
        if (s == null) {
            try {
                v = Linkage.constant(bootstrap(), MethodHandles.lookup(), "a", int.class, 993467587081887685L, 569934584);
                s = Linkage.keep(3, v, (LinkageError) null);}
            catch (LinkageError e){
                s = Linkage.keep(3, null, e);
            }}
        return (int) s.get();
    }

    /**
     * Slot 4 holds an int that sets the length of stepDir.
     */
    private static int cellInt3() {
        Object v;
        Linkage s = Linkage.cells.get(4);
        if (s == null) {
            try {
                v = Linkage.constant(bootstrap(), MethodHandles.lookup(), "b", int.class, -221983124504733110L, 1215387473);
                s = Linkage.keep(4, v, (LinkageError) null);}
            catch (LinkageError e){
                s = Linkage.keep(4, null, e);
            }}
        return (int) s.get();
    }

    /**
     * Slot 5 holds an int that sets the length of tDelta and bounds the setup loop, which also
     * writes block, stepDir and tNext, so those lengths must be at least this value.
     */
    private static int cellInt4() {
        Object v;
        Linkage s = Linkage.cells.get(5);
        if (s == null) {
            try {
                v = Linkage.constant(bootstrap(), MethodHandles.lookup(), "c", int.class, 1777914205690203051L, 750467976);
                s = Linkage.keep(5, v, (LinkageError) null);}
            catch (LinkageError e){
                s = Linkage.keep(5, null, e);
            }}
        return (int) s.get();
    }

    /**
     * Slot 6 holds an int that sets the length of tNext.
     */
    private static int cellInt5() {
        Object v;
        Linkage s = Linkage.cells.get(6);
        if (s == null) {
            try {
                v = Linkage.constant(bootstrap(), MethodHandles.lookup(), "d", int.class, 5045865796267246577L, 344070543);
                s = Linkage.keep(6, v, (LinkageError) null);}
            catch (LinkageError e){
                s = Linkage.keep(6, null, e);
            }}
        return (int) s.get();
    }

    /**
     * Slot 7 holds the factor that places tStart between the endpoints.
     */
    private static double cellDouble6() {
        Object v;
        Linkage s = Linkage.cells.get(7);
        if (s == null) {
            try {
                // Requesting double.class makes constant convert the result to double, which the
                // cast on return unboxes.
                v = Linkage.constant(bootstrap(), MethodHandles.lookup(), "c", double.class, 4384908360700775992L, 353117225);
                s = Linkage.keep(7, v, (LinkageError) null);}
            catch (LinkageError e){
                s = Linkage.keep(7, null, e);
            }}
        return (double) s.get();
    }

    /**
     * Slot 8 holds the factor that places tEnd between the endpoints.
     */
    private static double cellDouble7() {
        Object v;
        Linkage s = Linkage.cells.get(8);
        if (s == null) {
            try {
                v = Linkage.constant(bootstrap(), MethodHandles.lookup(), "d", double.class, -7535502076373529708L, 41176793);
                s = Linkage.keep(8, v, (LinkageError) null);}
            catch (LinkageError e){
                s = Linkage.keep(8, null, e);
            }}
        return (double) s.get();
    }

    /**
     * Slot 9 holds the tDelta used for an axis whose delta has no sign.
     */
    private static double cellDouble8() {
        Object v;
        Linkage s = Linkage.cells.get(9);
        if (s == null) {
            try {
                v = Linkage.constant(bootstrap(), MethodHandles.lookup(), "c", double.class, -6112279744055321601L, 795038536);
                s = Linkage.keep(9, v, (LinkageError) null);}
            catch (LinkageError e){
                s = Linkage.keep(9, null, e);
            }}
        return (double) s.get();
    }

    /**
     * Slot 10 holds the constant from which frac is subtracted on axes that step positively.
     */
    private static double cellDouble9() {
        Object v;
        Linkage s = Linkage.cells.get(10);
        if (s == null) {
            try {
                v = Linkage.constant(bootstrap(), MethodHandles.lookup(), "a", double.class, -7104855699130540922L, -292672415);
                s = Linkage.keep(10, v, (LinkageError) null);}
            catch (LinkageError e){
                s = Linkage.keep(10, null, e);
            }}
        return (double) s.get();
    }

    /**
     * Slot 11 holds the index of the third coordinate passed to the visitor, also chosen as the
     * axis in the else branch when tNext[1] is not smaller.
     */
    private static int cellInt10() {
        Object v;
        Linkage s = Linkage.cells.get(11);
        if (s == null) {
            try {
                v = Linkage.constant(bootstrap(), MethodHandles.lookup(), "a", int.class, 7586062621236739169L, -469171840);
                s = Linkage.keep(11, v, (LinkageError) null);}
            catch (LinkageError e){
                s = Linkage.keep(11, null, e);
            }}
        return (int) s.get();
    }

    /**
     * Slot 12 holds an int read only when the starting cell is accepted.
     */
    private static int cellInt11() {
        Object v;
        Linkage s = Linkage.cells.get(12);
        if (s == null) {
            try {
                v = Linkage.constant(bootstrap(), MethodHandles.lookup(), "b", int.class, 2976999701288508625L, 1579782);
                s = Linkage.keep(12, v, (LinkageError) null);}
            catch (LinkageError e){
                s = Linkage.keep(12, null, e);
            }}
        return (int) s.get();
    }

    /**
     * Slot 13 holds the limit for tNext[0] in the loop condition.
     */
    private static double cellDouble12() {
        Object v;
        Linkage s = Linkage.cells.get(13);
        if (s == null) {
            try {
                v = Linkage.constant(bootstrap(), MethodHandles.lookup(), "d", double.class, -1421708640788324976L, -1245296674);
                s = Linkage.keep(13, v, (LinkageError) null);}
            catch (LinkageError e){
                s = Linkage.keep(13, null, e);
            }}
        return (double) s.get();
    }

    /**
     * Slot 14 holds the limit for tNext[1] in the loop condition.
     */
    private static double cellDouble13() {
        Object v;
        Linkage s = Linkage.cells.get(14);
        if (s == null) {
            try {
                v = Linkage.constant(bootstrap(), MethodHandles.lookup(), "b", double.class, -1741616941059611235L, 1836800875);
                s = Linkage.keep(14, v, (LinkageError) null);}
            catch (LinkageError e){
                s = Linkage.keep(14, null, e);
            }}
        return (double) s.get();
    }

    /**
     * Slot 15 holds the index of the third tNext entry in the loop condition and in the first
     * branch of the axis choice.
     */
    private static int cellInt14() {
        Object v;
        Linkage s = Linkage.cells.get(15);
        if (s == null) {
            try {
                v = Linkage.constant(bootstrap(), MethodHandles.lookup(), "b", int.class, -1318790382748339617L, 616039598);
                s = Linkage.keep(15, v, (LinkageError) null);}
            catch (LinkageError e){
                s = Linkage.keep(15, null, e);
            }}
        return (int) s.get();
    }

    /**
     * Slot 16 holds the limit for tNext at index cellInt14().
     */
    private static double cellDouble15() {
        Object v;
        Linkage s = Linkage.cells.get(16);
        if (s == null) {
            try {
                v = Linkage.constant(bootstrap(), MethodHandles.lookup(), "c", double.class, 2208459087776506721L, 1214964527);
                s = Linkage.keep(16, v, (LinkageError) null);}
            catch (LinkageError e){
                s = Linkage.keep(16, null, e);
            }}
        return (double) s.get();
    }

    /**
     * Slot 17 holds the index compared against tNext[1] in the else branch of the axis choice.
     */
    private static int cellInt16() {
        Object v;
        Linkage s = Linkage.cells.get(17);
        if (s == null) {
            try {
                v = Linkage.constant(bootstrap(), MethodHandles.lookup(), "c", int.class, -616511671749610521L, -1299185854);
                s = Linkage.keep(17, v, (LinkageError) null);}
            catch (LinkageError e){
                s = Linkage.keep(17, null, e);
            }}
        return (int) s.get();
    }
}

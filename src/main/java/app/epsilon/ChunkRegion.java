/*
 * Records the state a check over the given bounds depends on, and later tells whether a player's
 * current state still agrees with it. The constructor fills a private ShapeCache probe from the
 * bounds and fetches each chunk column covering them into a row-major grid. It also samples the
 * source region's extents and the dirty flag of player.modifiers. matches() rechecks these in a
 * fixed order: world access, the four light-data extents, the dirty flag, column identity, and
 * finally the caller's shape cache against the probe. Bound indices, shift widths and float
 * arguments come from linkedConstant(), which resolves each value once and caches it per cell.
 */
package app.epsilon;

import ac.epsilon.Progress;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

final class ChunkRegion {
    /**
     * Read only in the constructor, for sampleA through sampleD; matches() never reads it again.
     */
    final ReachRegion source;
    final Map cache = new HashMap<>();
    /**
     * Held by reference, not copied, so matches() reads whatever the array holds at call time; it
     * must be long enough for every index linkedConstant() yields.
     */
    private final double[] bounds;
    /**
     * Filled once in the constructor, then handed to ShapeCache.matches() as the snapshot to
     * compare against.
     */
    private final ShapeCache probe = new ShapeCache();
    /**
     * Columns in row-major order with X varying fastest: index k is column (originX + k % sizeX,
     * originZ + k / sizeX), so with sizeX 3, k = 4 maps to offsets (1, 1).
     */
    private final ChunkColumn[] sections;
    /**
     * Lowest column coordinate: the floored bound shifted right arithmetically, so negative
     * coordinates round toward negative infinity rather than toward zero.
     */
    private final int originX;
    private final int originZ;
    private final int sizeX;
    /**
     * Extents of source at construction, compared in matches() with lightData's getMinX, getMaxX,
     * getMinY and getMaxY in that pairing.
     */
    private final double sampleA;
    private final double sampleB;
    private final double sampleC;
    private final double sampleD;
    /**
     * Dirty state at construction; any later difference makes matches() return false.
     */
    private final boolean flagged;

    ChunkRegion(PredictionPlayer player, ReachRegion source, double[] bounds) {
        this.source = source;
        this.bounds = bounds;
        // The six bound values and their order must stay the same as those passed to
        // ShapeCache.matches() at the end of matches(), or probe and live cache are built from
        // different inputs.
        probe.fill(player, bounds[0], bounds[1],
            bounds[((int) linkedConstant(0, "a", int.class, 1382265288599551553L, -429445111))],
            bounds[((int) linkedConstant(2, "b", int.class, -1361946788787003796L, 366502248))],
            bounds[((int) linkedConstant(3, "c", int.class, -8638155950582299659L, 1549684881))],
            bounds[((int) linkedConstant(4, "d", int.class, -303778824367633526L, 142037317))]);

        originX = MathHelper.floorToInt(bounds[0])
            >> ((int) linkedConstant(5, "a", int.class, -9076308159437405178L, -869203922));
        originZ = MathHelper.floorToInt(bounds[((int) linkedConstant(6, "b", int.class, 3300814574075682406L, -1535331356))])
            >> ((int) linkedConstant(3, "c", int.class, -8638155950582299659L, 1549684881));
        // The span is inclusive, shifted upper minus shifted lower plus one: if the shifted lower
        // bound is 2 and the upper is 4, sizeX is 3, and bounds within one column give 1.
        sizeX = (MathHelper.floorToInt(bounds[((int) linkedConstant(7, "d", int.class, 7873843363217272094L, 373372478))])
            >> ((int) linkedConstant(5, "a", int.class, -9076308159437405178L, -869203922))) - originX + 1;
        int sizeZ = (MathHelper.floorToInt(bounds[((int) linkedConstant(8, "b", int.class, -6324364018560011590L, 571919595))])
            >> ((int) linkedConstant(3, "c", int.class, -8638155950582299659L, 1549684881))) - originZ + 1;
        // sizeZ is needed only here, because the grid is walked with a single index.
        sections = new ChunkColumn[sizeX * sizeZ];
        // Progress gets the full column count before any column is fetched; matches() lowers it to
        // the number examined when a column differs.
        Progress.setLimit(player.tracker, sections.length);
        for (int k = 0; k < sections.length; k++) {
            sections[k] = player.modifiers
                .getSection(originX + k % sizeX, originZ + k / sizeX);
        }

        sampleA = source.minX();
        sampleB = source.maxX();
        sampleC = source.minZ();
        sampleD = source.maxZ();
        flagged = player.modifiers.isDirty;
    }

    /**
     * Returns true only when every recorded value still holds and the shape cache agrees with the
     * probe; the first failing check returns false, skipping the later checks and the per-column
     * progress update.
     */
    final boolean matches(PredictionPlayer predictionPlayer, ShapeCache shapeCache) {
        // Each guard loop spins until its linked constant reads zero.
        if (predictionPlayer.modifiers.getWorldAccess() != null) {
            if ((int) linkedConstant(9, "d", int.class, -9135540534026897371L, -787814095) == 0) {
                while ((int) linkedConstant(10, "c", int.class, 6318982333809425431L, -1165055377) != 0) {
                }
            }
            return false;
        }
        SmoothCursor filter = predictionPlayer.modifiers.lightData;
        // The comparison uses != on floating values, so only an exact match passes, and a NaN on
        // either side always fails.
        if (filter.getMinX(((float) linkedConstant(11, "a", float.class, 1075716116275147717L, 1556754660))) != sampleA) {
            while ((int) linkedConstant(12, "b", int.class, -6567705445182571616L, -1051946921) != 0) {
            }
            return false;
        }
        if ((int) linkedConstant(12, "b", int.class, -6567705445182571616L, -1051946921) == 0) {
            while ((int) linkedConstant(12, "b", int.class, -6567705445182571616L, -1051946921) != 0) {
            }
        }

        if (filter.getMaxX(((float) linkedConstant(13, "c", float.class, 85032391501707626L, 927561325))) != sampleB) {
            while ((int) linkedConstant(12, "b", int.class, -6567705445182571616L, -1051946921) != 0) {
            }
            return false;
        }
        if ((int) linkedConstant(9, "d", int.class, -9135540534026897371L, -787814095) == 0) {
            while ((int) linkedConstant(10, "c", int.class, 6318982333809425431L, -1165055377) != 0) {
            }
        }

        if (filter.getMinY(((float) linkedConstant(14, "d", float.class, 5133598675062003666L, -2120220980))) != sampleC) {
            while ((int) linkedConstant(12, "b", int.class, -6567705445182571616L, -1051946921) != 0) {
            }
            return false;
        }
        if ((int) linkedConstant(15, "a", int.class, 8336469282328558209L, -2120220980) == 0) {
            while ((int) linkedConstant(10, "c", int.class, 6318982333809425431L, -1165055377) != 0) {
            }
        }

        if (filter.getMaxY(((float) linkedConstant(14, "d", float.class, 5133598675062003666L, -2120220980))) != sampleD) {
            while ((int) linkedConstant(12, "b", int.class, -6567705445182571616L, -1051946921) != 0) {
            }
            return false;
        }
        if ((int) linkedConstant(15, "a", int.class, 8336469282328558209L, -2120220980) == 0) {
            while ((int) linkedConstant(15, "a", int.class, 8336469282328558209L, -2120220980) != 0) {
            }
        }

        // Both paths return false once the guard loop ends, so a dirty flag that changed since
        // construction fails the match.
        if (predictionPlayer.modifiers.isDirty != flagged) {
            if ((int) linkedConstant(12, "b", int.class, -6567705445182571616L, -1051946921) != 0) {
                return false;
            }
            while ((int) linkedConstant(12, "b", int.class, -6567705445182571616L, -1051946921) != 0) {
            }
            return false;
        }

        for (int k = 0; k < sections.length; k++) {
            // Columns are compared by reference, so a replaced column object fails even if equal
            // in content; a mismatch at k = 2 sets the progress limit to 3, the count examined.
            if (predictionPlayer.modifiers.getSection(originX + k % sizeX,
                originZ + k / sizeX) != sections[k]) {
                Progress.setLimit(predictionPlayer.tracker, k + 1);
                return false;
            }
        }
        // After a full pass the limit is restored to the whole grid size, the value set in the
        // constructor.
        Progress.setLimit(predictionPlayer.tracker, sections.length);

        // The last check belongs to the caller's ShapeCache, given the same player, bound values
        // and the probe filled at construction.
        return shapeCache.matches(predictionPlayer, bounds[0], bounds[1],
            bounds[((int) linkedConstant(0, "a", int.class, 1382265288599551553L, -429445111))],
            bounds[((int) linkedConstant(2, "b", int.class, -1361946788787003796L, 366502248))],
            bounds[((int) linkedConstant(3, "c", int.class, -8638155950582299659L, 1549684881))],
            bounds[((int) linkedConstant(4, "d", int.class, -303778824367633526L, 142037317))], probe);
    }

    // Resolves a constant through the bootstrap method once and caches it, or its linkage error, in the given cell.
    private static Object linkedConstant(int cell, String name, Class<?> type, long key, int salt) {
        // Cells are read without locking; two threads may both resolve a missing constant, but
        // keep() stores only the first result and both return it. A cell index must always be
        // requested with the same name, type, key and salt, because later calls ignore the
        // arguments; a failure is cached too and rethrown on each call.
        ConstantCell linked = ConstantCell.cells.get(cell);
        if (linked == null) {
            try {
                linked = ConstantCell.keep(cell,
                    ConstantCell.constant(bootstrapHandle(), MethodHandles.lookup(), name, type, key, salt), null);
            } catch (LinkageError error) {
                linked = ConstantCell.keep(cell, null, error);
            }
        }
        return linked.get();
    }

    /**
     * Kept in slot 1 of the same cell array the constants use, so constant cells must avoid index
     * 1; reflective lookup failures become the matching LinkageError through failure().
     */
    private static MethodHandle bootstrapHandle() {
        ConstantCell linked = ConstantCell.cells.get(1);
        if (linked == null) {
            try {
                linked = ConstantCell.keep(1,
                    MethodHandles.lookup().findStatic(ConstantBootstrap.class, "a", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = ConstantCell.keep(1, null, ConstantCell.failure(error));
            } catch (LinkageError error) {
                linked = ConstantCell.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // Matches the arguments linkedConstant() passes: lookup, name, result type, long key and
        // int salt, returning Object.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Immutable holder of either a resolved value or the LinkageError its resolution raised; get()
     * throws the error when present.
     */
    private static final class ConstantCell {

        /**
         * Sixteen slots: index 1 holds the bootstrap handle, and this class's constants use 0 and
         * 2 through 15.
         */
        static final AtomicReferenceArray<ConstantCell> cells = new AtomicReferenceArray<ConstantCell>(
            16);

        final Object value;

        final LinkageError error;

        ConstantCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static ConstantCell keep(int slot, Object value, LinkageError error) {
            // compareAndSet installs only into an empty slot, so the first stored cell wins, and
            // re-reading the slot returns that winner even when this call lost the race.
            ConstantCell.cells.compareAndSet(slot, null,
                new ConstantCell(value, error));
            return ConstantCell.cells.get(slot);
        }

        Object get() {
            if (error != null) throw error;
            return value;
        }

        /**
         * Expects the handle to return a CallSite, rejecting other results with ClassCastException
         * and a target type unequal to the third argument with WrongMethodTypeException; Errors
         * pass through and other throwables are wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle handle, Object... args) {
            try {
                Object site = handle.invokeWithArguments(args);
                if (!(site instanceof java.lang.invoke.CallSite)) throw new ClassCastException();
                if (!((CallSite) site).getTarget().type()
                    .equals(args[2])) throw new WrongMethodTypeException();
                return site;
            }

            catch (Error throwable) {
                throw throwable;
            }

            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }

        }

        static Object constant(MethodHandle handle, Object... args) {
            try {
                // The result passes through an identity handle of the requested type, so for
                // int.class an Integer is unboxed and any other result type fails with
                // ClassCastException, surfacing as BootstrapMethodError.
                if (handle.type().parameterCount() < 2
                    || handle.type()
                    .parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                return MethodHandles.identity(((Class) args[2]))
                    .invoke(handle.invokeWithArguments(args));
            }

            catch (Error throwable) {
                throw throwable;
            }

            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }

        }

        static LinkageError failure(ReflectiveOperationException throwable) {
            // A LinkageError cause is reused as is; otherwise the exception kind maps to its Error
            // counterpart, defaulting to IncompatibleClassChangeError, so a NoSuchMethodException
            // without cause becomes a NoSuchMethodError caused by that exception.
            if (throwable.getCause() instanceof LinkageError) return (LinkageError) throwable.getCause();
            LinkageError error = new IncompatibleClassChangeError(
                throwable.getMessage());
            if (throwable instanceof IllegalAccessException) error = new IllegalAccessError(
                throwable.getMessage());
            if (throwable instanceof NoSuchMethodException) error = new NoSuchMethodError(
                throwable.getMessage());
            if (throwable instanceof NoSuchFieldException) error = new NoSuchFieldError(
                throwable.getMessage());
            error.initCause(throwable.getCause() == null ? throwable : throwable.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            // The cast to T is erased, so any throwable, checked or not, is rethrown unwrapped;
            // the return type lets callers write throw pass(t).
            throw (T) throwable;
        }

    }

}

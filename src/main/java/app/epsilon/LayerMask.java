/*
 * Collects an x, y, z position per face for the faces chosen by a bit mask, serving as a
 * FaceVisitor callback. prepare() builds the mask from MaskFactory, may narrow it by layer, clears
 * the filled bits and registers this visitor with the trigger handler only when some bit remains.
 * Each test() call may store a position for a wanted face into maskedValues and returns whether
 * every mask bit is filled. prepare() must run before each new round of test() calls, since only
 * it resets filled.
 */
package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

final class LayerMask implements FaceVisitor {
    /**
     * Positions stored per face: x at face times a linked stride, y one slot after, z at a linked
     * offset; the length and strides all come from linked constants.
     */
    final int[] maskedValues = new int[((int) linkedConstant(0, "a", int.class, 3568194600845384354L, -1681185079))];
    /**
     * Faces wanted in the current round, one bit per face index; only prepare() sets it.
     */
    private int mask;
    /**
     * Faces recorded since the last prepare(); a bit is added only if mask also has it, so filled
     * stays a subset of mask and can reach equality.
     */
    int filled;

    /**
     * A negative layer leaves the computed mask as is; a layer under the linked limit ANDs it with
     * (1 << layer) XOR a linked constant, since << binds tighter than ^.
     */
    void prepare(PredictionPlayer context, ReachRegion boundingBox, int layer) {
        mask = MaskFactory.computeMask(context, boundingBox);
        if (layer < 0) {}
        else {
            // Each guard loop spins until its linked constant reads zero.
            if (((int) linkedConstant(2, "b", int.class, 6811363573028529231L, -1726098401)) == 0) {
                while (((int) linkedConstant(3, "c", int.class, -8889195368746221749L, 1023361730)) != 0) {
                }
            }

            if (layer < ((int) linkedConstant(4, "d", int.class, -7159705791130665891L, 1505083250))) {
                if (((int) linkedConstant(5, "a", int.class, -6912134838658887562L, 561017502)) == 0) {
                    while (((int) linkedConstant(6, "d", int.class, -1467101652867671799L, -429445111)) != 0) {
                    }
                }

                mask &= 1 << layer ^ ((int) linkedConstant(7, "a", int.class, -4386627462783545005L, -736448615));
            }
        }

        // Reset before the early return, so test() after an empty prepare() finds filled == mask,
        // 0 == 0, and reports done.
        filled = 0;
        if (mask == 0) {
            return;
        }

        if (((int) linkedConstant(2, "b", int.class, 6811363573028529231L, -1726098401)) == 0) {
            while (((int) linkedConstant(3, "c", int.class, -8889195368746221749L, 1023361730)) != 0) {
            }
        }

        // Registration happens only for a nonzero mask, passing the same mask this visitor checks.
        context.triggerHandler.addListener(context, mask, this);
    }

    /**
     * Returns whether all masked faces are recorded, whatever this face did; with mask 0b101,
     * recording face 0 gives filled 0b001 and false, then face 2 gives 0b101 and true.
     */
    @Override
    public boolean test(int x, int y, int z, int face) {
        recorded: {
            // Faces at or above the linked limit store nothing and reach only the final filled ==
            // mask comparison.
            if (face < ((int) linkedConstant(8, "b", int.class, 1761931507672298085L, -454103695))) {
                if (((int) linkedConstant(3, "c", int.class, -8889195368746221749L, 1023361730)) == 0) {
                    while (((int) linkedConstant(3, "c", int.class, -8889195368746221749L, 1023361730)) != 0) {
                    }
                }
                // The face's bit must be set in mask and survive the test against filled before
                // anything is stored.
                if ((mask & (filled ^ ((int) linkedConstant(9, "d", int.class, -4967663431153650209L, 1886103965)))
                    & 1 << face) != 0) {
                    if (((int) linkedConstant(5, "a", int.class, -6912134838658887562L, 561017502)) == 0) {
                        while (((int) linkedConstant(6, "d", int.class, -1467101652867671799L, -429445111)) != 0) {
                        }
                    }

                    // The bit is set first, then the three coordinates are written into this
                    // face's slots.
                    filled |= 1 << face;
                    maskedValues[face
                        * ((int) linkedConstant(10, "a", int.class, -4009542763177602270L, 105951953))] = x;
                    maskedValues[face
                        * ((int) linkedConstant(11, "b", int.class, -8351249205697002115L, 760561617)) + 1] = y;
                    maskedValues[face
                        * ((int) linkedConstant(12, "c", int.class, 6672980763674333312L, -1669765847))
                        + ((int) linkedConstant(13, "d", int.class, 1570849045603550358L, -869203922))] = z;
                    if (((int) linkedConstant(5, "a", int.class, -6912134838658887562L, 561017502)) != 0) {
                        break recorded;
                    }
                }
            }
            while (((int) linkedConstant(5, "a", int.class, -6912134838658887562L, 561017502)) != 0) {
            }
        }

        boolean done;
        // Equality, not a subset test, decides done; since filled never gains bits outside mask,
        // they meet once every wanted face is stored.
        if (filled == mask) {
            if (((int) linkedConstant(2, "b", int.class, 6811363573028529231L, -1726098401)) == 0) {
                while (((int) linkedConstant(2, "b", int.class, 6811363573028529231L, -1726098401)) != 0) {
                }
            }
            done = true;
        } else {
            done = false;
            if (((int) linkedConstant(3, "c", int.class, -8889195368746221749L, 1023361730)) != 0) {
                return done;
            }
        }
        while (((int) linkedConstant(6, "d", int.class, -1467101652867671799L, -429445111)) != 0) {
        }
        return done;
    }

    // Resolves a constant through the bootstrap method once and caches it, or its linkage error, in the given cell.
    private static Object linkedConstant(int cell, String name, Class<?> type, long key, int salt) {
        // Unlocked read; racing threads may both resolve, but keep() keeps only the first result.
        // A cell must always be requested with the same arguments, since cached values ignore
        // them, and a cached failure is rethrown on each call.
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

    private static MethodHandle bootstrapHandle() {
        // Shares slot 1 with the constant cells, so constants must avoid index 1; reflective
        // lookup failures are turned into LinkageErrors through failure().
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
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Immutable pair of a resolved value or the LinkageError its resolution raised; get() throws
     * the error when present.
     */
    private static final class ConstantCell {

        /**
         * Fourteen slots: index 1 for the bootstrap handle, 0 and 2 through 13 for this class's
         * constants.
         */
        static final AtomicReferenceArray<ConstantCell> cells = new AtomicReferenceArray<ConstantCell>(
            14);

        final Object value;

        final LinkageError error;

        ConstantCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static ConstantCell keep(int slot, Object value, LinkageError error) {
            // Only an empty slot is filled, so concurrent callers all get back the first cell
            // stored.
            ConstantCell.cells.compareAndSet(slot, null,
                new ConstantCell(value, error));
            return ConstantCell.cells.get(slot);
        }

        Object get() {
            if (error != null) throw error;
            return value;
        }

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
                // Requires a Lookup first parameter among at least two; the identity handle of the
                // requested type unboxes the result, so a result of the wrong type ends as
                // BootstrapMethodError.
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
            throw (T) throwable;
        }

    }

}

/*
 * Describes an indexed series of Vec3 samples over a long range and derives aggregate results from
 * its abstract accessors. collectRange bounds the span before first() with one rangeAt call, then
 * folds in a point box for each later sample. evaluate uses those bounds to return one sample only
 * when they collapse. The index limits, step and dimension count these defaults need are resolved
 * lazily through a ConstantDecoder method handle. Each resolved value, or its LinkageError, is
 * kept in a shared eight-cell atomic array.
 */
package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

public sealed interface Series permits SegmentShape, ModifiedSegment, TransformedSegment, SegmentPath, SortedPointSet {
    long end();
    long start();

    Vec3 sampleAt(long index, StepCounter counter);

    default Vec3 sampleAtIndex(long index) { return sampleAt(index, null); }

    BlockReader reader(StepCounter counter);

    long first();

    BoundingBox2 rangeAt(long start, long end, StepCounter counter);

    /**
     * Returns null when first() does not exceed baseIndex() and the loop below runs zero times.
     */
    default BoundingBox2 collectRange(StepCounter counter) {
        long last = first();
        // The span before first() is bounded in one rangeAt call, from rangeStart() up to first()
        // minus rangeEndOffset(), not sample by sample.
        BoundingBox2 agg = last > baseIndex() ?
                rangeAt(rangeStart(), last - rangeEndOffset(), counter) : null;
        // Indices first(), first() + indexStep() and so on below end() each add a zero-size box at
        // their sample. When there was no prefix, the first such box seeds agg.
        for (long i = last; i < end(); i += indexStep()) {
            Vec3 v = sampleAt(i, counter);
            BoundingBox2 point = new BoundingBox2(v.x(), v.x(), v.y(), v.y(), v.z(), v.z());
            agg = (agg == null) ? point : agg.union(point);
        }
        return agg;
    }

    // Yields a sample only when the whole range collapses to a single point in every dimension.
    default Vec3 evaluate(StepCounter counter) {
        // An end equal to baseIndex() marks an empty range, so there is no sample.
        if (end() == baseIndex()) {
            return null;
        }
        // A range ending at singleEnd() is read directly at singleIndex(), without computing any
        // bounds.
        if (end() == singleEnd()) {
            return sampleAt(singleIndex(), counter);
        }
        BoundingBox2 full = collectRange(counter);
        for (int d = 0; d <= lastDimension(); d++) {
            // Comparing raw bits treats 0.0 and -0.0 as different, and two NaNs with identical
            // bits as equal, unlike == on doubles.
            if (Double.doubleToRawLongBits(full.min(d)) != Double.doubleToRawLongBits(full.max(d))) {
                return null;
            }
        }
        return sampleAt(baseIndex(), counter);
    }

    default Vec3 evaluateDefault() {
        return evaluate(null);
    }

    Series transform(Transform transform);

    int depth();

    Either cursor();

    float valueAt(long start, StepCounter counter);

    float[] valuesAt(long start, long length, StepCounter counter);

    // Encoded constants, decoded once through ConstantDecoder and cached in Linkage cells.
    private static long baseIndex() {
        // A null slot means the value is not yet resolved. Racing threads may each decode, but
        // keep() lets only the first result stick.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // If decoderHandle() failed, its cached error is rethrown by get() inside this
                // try, so that same error is cached again in cell 0.
                linked = Linkage.keep(0,
                        Linkage.constant(decoderHandle(), MethodHandles.lookup(), "a", long.class, -6680299773680061374L,
                        30574117), null);
            } catch (LinkageError error) {
                // A failure is cached, so every later call rethrows the same LinkageError instead
                // of retrying.
                linked = Linkage.keep(0, null, error);
            }
        }
        return (long) linked.get();
    }

    private static MethodHandle decoderHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                // The handle is cached in cell 1 and shared by all seven constant accessors, with
                // the parameter shape built by decoderType().
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(ConstantDecoder.class, "a", decoderType()), null);
            } catch (ReflectiveOperationException error) {
                // Checked reflective exceptions become a LinkageError through failure(), so they
                // are cached and rethrown like other failures.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType decoderType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Cells 2 through 7 repeat the baseIndex() pattern, each with its own name, requested type and
     * encoded pair.
     */
    private static long rangeStart() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2,
                        Linkage.constant(decoderHandle(), MethodHandles.lookup(), "b", long.class, 8987626847824721980L,
                        -1220531360), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (long) linked.get();
    }

    private static long rangeEndOffset() {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3,
                        Linkage.constant(decoderHandle(), MethodHandles.lookup(), "c", long.class, -803967180669485941L,
                        1094314241), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        return (long) linked.get();
    }

    private static long indexStep() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4,
                        Linkage.constant(decoderHandle(), MethodHandles.lookup(), "d", long.class, -5299199213301174532L,
                        -798277826), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (long) linked.get();
    }

    private static long singleEnd() {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5,
                        Linkage.constant(decoderHandle(), MethodHandles.lookup(), "b", long.class, 572149217912808267L,
                        -1000049568), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        return (long) linked.get();
    }

    private static long singleIndex() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6,
                        Linkage.constant(decoderHandle(), MethodHandles.lookup(), "c", long.class, -368774810055541639L,
                        1544538594), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        return (long) linked.get();
    }

    /**
     * Requests int.class rather than long.class, so constant() returns a boxed Integer and the
     * cast is to int.
     */
    private static int lastDimension() {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7,
                        Linkage.constant(decoderHandle(), MethodHandles.lookup(), "d", int.class, -1445756536245554453L,
                        -726408651), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        return (int) linked.get();
    }

    // Holds a resolved value or the error raised while resolving it, one per cell.
    final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(8);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet against null lets the first stored Linkage win. A thread that lost the
            // race re-reads the winner, so all threads see one value or one error.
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
                // Rejects a handle whose first parameter is not a Lookup, or that takes fewer than
                // two parameters.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // Passing the result through identity of the requested class makes invoke convert
                // it. A result of the wrong boxed type then fails with ClassCastException, which
                // is wrapped below.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                // Errors propagate as they are. A non-linkage Error therefore escapes the
                // accessors' LinkageError catch and is never cached.
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            // Defaults to IncompatibleClassChangeError, and the checks below replace it by type.
            // For example, a NoSuchMethodException becomes a NoSuchMethodError with the same
            // message.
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
            // The cause is the inner cause when one exists, otherwise the reflective exception
            // itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}

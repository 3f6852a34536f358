package app.epsilon;

import ac.epsilon.Progress;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

/// Walks the active blocks and index spans of a [[Progress]] for a range
/// `[lo, hi)` and collects deduplicated [[FloatPair]] vertices.
public final class Tessellator {
    final Progress context;
    final StepCounter curve;

    // Keys of the vertices already emitted, checked before each new one.
    final List emittedKeys = new ArrayList<>(intConstant0());
    public final List vertices = new ArrayList<>(intConstant1());

    public Tessellator(Progress context, StepCounter curve) {
        this.context = context;
        this.curve = curve;
    }

    /// Emits the vertices of every active block, then of every run of
    /// active slots in the index spans, and reports the number of steps
    /// walked.
    public void flatten(int lo, int hi) {
        var layer = context.indices();
        int[] blocks = DoubleMath.indices();
        Progress.setLimit(curve, blocks.length);

        for (var block : blocks) {
            if (layer.contains(block)) {
                subdivideSpan(block, lo, hi);
            }
        }

        int walked = 0;

        // Each run of active slots: the slots before `firstFull` and after
        // `lastFull` go one by one, the part in between as a whole run.
        for (var seg : FloatIndexSegment.SPANS) {
            var i = seg.nextStart(layer, 0, seg.size());

            while (i >= 0) {
                var runEnd = seg.runEnd(layer, i);
                walked++;
                var sub = Math.min(runEnd, seg.firstFull());

                for (var j = i; j < sub; j++) {
                    walked++;
                    subdivideSpan(seg.at(j), lo, hi);
                }

                var tail = Math.max(i, seg.lastFull() + 1);

                for (var j = tail; j < runEnd; j++) {
                    walked++;
                    subdivideSpan(seg.at(j), lo, hi);
                }

                var fFull = Math.max(i, seg.firstFull());
                var lFull = Math.min(runEnd, seg.lastFull() + 1);

                if (fFull < lFull) {
                    subdivideRun(seg, fFull, lFull, lo, hi);
                }

                i = seg.nextStart(layer, runEnd, seg.size());
            }
        }

        Progress.setLimit(curve, walked);
    }

    /// Emits the slots `[fromIdx, toIdx)` of `seg`. The run is halved while
    /// its first and last slot fall in different cells; otherwise only the
    /// first and the last slot are emitted.
    void subdivideRun(FloatIndexSegment seg, int fromIdx, int toIdx, int lo, int hi) {
        Progress.setLimit(curve, longConstant2());
        var first = seg.at(fromIdx);
        var last = seg.at(toIdx - 1);
        var xCell = DoubleMath.cell(lo);
        var yCell = DoubleMath.cell(hi - 1);

        if (toIdx - fromIdx != 1) {
            if (intConstant3() == 0) {
                while (intConstant4() != 0);
            }
            if(DoubleMath.cellKey(first, xCell) != DoubleMath.cellKey(last, xCell)) {
                // First and last slot differ in the cell of `lo`: split the run in half.
                var mid = (fromIdx+toIdx) >>> 1;
                subdivideRun(seg, fromIdx, mid, lo, hi);
                subdivideRun(seg, mid, toIdx, lo, hi);
                return;
            }

            if (intConstant5() == 0) {
                while (intConstant6() != 0);
            }
            if(DoubleMath.cellKey(first, yCell) != DoubleMath.cellKey(last, yCell)) {
                // First and last slot differ in the cell of `hi - 1`: split the run in half.
                var mid = (fromIdx+toIdx) >>> 1;
                subdivideRun(seg, fromIdx, mid, lo, hi);
                subdivideRun(seg, mid, toIdx, lo, hi);
                return;
            }
        }

        subdivideSpan(first, lo, hi);

        if(toIdx-fromIdx > 1) {
            if (intConstant4() == 0) {
                while (intConstant3() != 0);
            }
            subdivideSpan(last, lo, hi);
            if (intConstant6() != 0) {
                return;
            }
        }

        while (intConstant5() != 0);
    }

    /// Emits the vertices of span `i` for `[lo, hi)`, halving the range
    /// while its ends fall in different cells of the span.
    void subdivideSpan(int i, int lo, int hi) {
        Progress.setLimit(curve, longConstant7());
        var xCell = DoubleMath.cell(lo);
        var yCell = DoubleMath.cell(hi - 1);

        if (hi - lo != 1) {
            if (intConstant6() == 0) {
                while (intConstant6() != 0);
            }
            if(DoubleMath.cellAt(i, xCell) != DoubleMath.cellAt(i, yCell)) {
                var mid = (lo + hi) >>> 1;
                subdivideSpan(i, lo, mid);
                subdivideSpan(i, mid, hi);
                return;
            }

            if (intConstant4() == 0) {
                while (intConstant3() != 0);
            }
        } else {
            while (intConstant3() != 0);
        }

        // First, middle and last value of the span; a NaN middle or last
        // value is skipped.
        var yValue = DoubleMath.firstValue(i);
        addVertex(yValue, i, xCell);

        var value = DoubleMath.middleValue(i);

        if (!Float.isNaN(value)) {
            if (intConstant6() == 0) {
                while (intConstant5() != 0);
            }
            addVertex(value, i, xCell);

            if (intConstant3() == 0) {
                while (intConstant4() != 0);
            }
        } else {
            while (intConstant4() != 0);
        }

        var xValue = DoubleMath.lastValue(i);

        if (!Float.isNaN(xValue)) {
            if (intConstant5() == 0) {
                while (intConstant4() != 0);
            }
            addVertex(xValue, i, xCell);

            if (intConstant5() != 0) {
                return;
            }
        }

        while (intConstant3() != 0);
    }

    /// Emits one vertex of `value` unless its key was already emitted. The
    /// paired value is the cell's value clamped to the context bounds, or
    /// the unclamped one where clamping leaves the cell.
    void addVertex(float value, int index, int levelIndex) {
        var entry = DoubleMath.hashOf(value, index, levelIndex);

        if (emittedKeys.contains(entry)) {
            if (intConstant6() == 0) {
                while (intConstant5() != 0);
            }
            return;
        }

        emittedKeys.add(entry);
        var midCell = DoubleMath.levelOf(levelIndex) <= intConstant8();

        float start;
        if (midCell) {
            if (intConstant6() == 0) {
                while (intConstant3() != 0);
            }
            start = (float) context.low();
            while (intConstant4() != 0);
        } else {
            start = Math.max((float) context.low(), floatConstant7());
            if (intConstant5() == 0) {
                while (intConstant4() != 0);
            }
        }

        float end;
        if (midCell) {
            if (intConstant5() == 0) {
                while (intConstant6() != 0);
            }
            end = Math.min((float) context.high(), floatConstant8());
            while (intConstant3() != 0);
        } else {
            end = (float) context.high();
            if (intConstant3() == 0) {
                while (intConstant3() != 0);
            }
        }

        var pick = start <= end ? Math.clamp(DoubleMath.valueAt(levelIndex), start, end) : DoubleMath.valueAt(levelIndex);

        // If the clamp moved the value out of the cell, use the unclamped value.
        if (DoubleMath.cellOfFloat(pick) != levelIndex) {
            if (intConstant6() == 0) {
                while (intConstant5() != 0);
            }
            pick = DoubleMath.valueAt(levelIndex);
        }

        vertices.add(new FloatPair(value, pick));
    }

    /// Lazily resolved constants, one cell each; a failed resolution is kept
    /// and rethrown on every later read.
    private static final class ConstantCache {
        static final AtomicReferenceArray<ConstantCache> cells = new AtomicReferenceArray<>(12);

        final Object value;
        final LinkageError error;

        ConstantCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static ConstantCache keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new ConstantCache(value, error));
            return cells.get(index);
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
            } catch (Error failure) {
                throw failure;
            } catch (Throwable failure) {
                throw new BootstrapMethodError(failure);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error failure) {
                throw failure;
            } catch (Throwable failure) {
                throw new BootstrapMethodError(failure);
            }
        }

        static LinkageError failure(ReflectiveOperationException exception) {
            if (exception.getCause() instanceof LinkageError linkage) {
                return linkage;
            }
            LinkageError result = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) {
                result = new IllegalAccessError(exception.getMessage());
            }
            if (exception instanceof NoSuchMethodException) {
                result = new NoSuchMethodError(exception.getMessage());
            }
            if (exception instanceof NoSuchFieldException) {
                result = new NoSuchFieldError(exception.getMessage());
            }
            result.initCause(exception.getCause() == null ? exception : exception.getCause());
            return result;
        }

        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }

    private static int intConstant0() {
        ConstantCache value = ConstantCache.cells.get(0);
        if (value == null) {
            try {
                var result = ConstantCache.keep(0, ConstantCache.constant(bootstrapHandle0(), MethodHandles.lookup(), "", int.class, -5374096561325422848L, 1420442983), null);
                value = result;
            } catch (LinkageError failure) {
                value = ConstantCache.keep(0, null, failure);
            }
        }
        return (int) value.get();
    }

    private static MethodHandle bootstrapHandle0() {
        ConstantCache value = ConstantCache.cells.get(1);
        if (value == null) {
            try {
                var result = MethodHandles.lookup().findStatic(ConstantDecoder.class, "a", bootstrapType0());
                value = ConstantCache.keep(1, result, null);
            } catch (ReflectiveOperationException failure) {
                value = ConstantCache.keep(1, null, ConstantCache.failure(failure));
            } catch (LinkageError failure) {
                value = ConstantCache.keep(1, null, failure);
            }
        }
        return (MethodHandle) value.get();
    }

    private static MethodType bootstrapType0() {
        Class<?>[] list = {MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class};
        return MethodType.methodType(Object.class, list);
    }

    private static int intConstant1() {
        ConstantCache value = ConstantCache.cells.get(2);
        if (value == null) {
            try {
                var result = ConstantCache.keep(2, ConstantCache.constant(bootstrapHandle0(), MethodHandles.lookup(), "", int.class, 4717460858288665481L, 1448992918), null);
                value = result;
            } catch (LinkageError failure) {
                value = ConstantCache.keep(2, null, failure);
            }
        }
        return (int) value.get();
    }

    private static long longConstant2() {
        ConstantCache value = ConstantCache.cells.get(3);
        if (value == null) {
            try {
                var result = ConstantCache.keep(3, ConstantCache.constant(bootstrapHandle0(), MethodHandles.lookup(), "", long.class, 2236186609141238953L, -2002381715), null);
                value = result;
            } catch (LinkageError failure) {
                value = ConstantCache.keep(3, null, failure);
            }
        }
        return (long) value.get();
    }

    private static int intConstant3() {
        ConstantCache value = ConstantCache.cells.get(4);
        if (value == null) {
            try {
                var result = ConstantCache.keep(4, ConstantCache.constant(bootstrapHandle0(), MethodHandles.lookup(), "", int.class, 1512424246900836179L, -1483218385), null);
                value = result;
            } catch (LinkageError failure) {
                value = ConstantCache.keep(4, null, failure);
            }
        }
        return (int) value.get();
    }

    private static int intConstant4() {
        ConstantCache value = ConstantCache.cells.get(5);
        if (value == null) {
            try {
                var result = ConstantCache.keep(5, ConstantCache.constant(bootstrapHandle0(), MethodHandles.lookup(), "", int.class, 834854010128689120L, 484850505), null);
                value = result;
            } catch (LinkageError failure) {
                value = ConstantCache.keep(5, null, failure);
            }
        }
        return (int) value.get();
    }

    private static int intConstant5() {
        ConstantCache value = ConstantCache.cells.get(6);
        if (value == null) {
            try {
                var result = ConstantCache.keep(6, ConstantCache.constant(bootstrapHandle0(), MethodHandles.lookup(), "", int.class, 7257733546601776471L, -1693873392), null);
                value = result;
            } catch (LinkageError failure) {
                value = ConstantCache.keep(6, null, failure);
            }
        }
        return (int) value.get();
    }

    private static int intConstant6() {
        ConstantCache value = ConstantCache.cells.get(7);
        if (value == null) {
            try {
                var result = ConstantCache.keep(7, ConstantCache.constant(bootstrapHandle0(), MethodHandles.lookup(), "", int.class, 2801295030998042004L, -193960646), null);
                value = result;
            } catch (LinkageError failure) {
                value = ConstantCache.keep(7, null, failure);
            }
        }
        return (int) value.get();
    }

    private static long longConstant7() {
        ConstantCache value = ConstantCache.cells.get(8);
        if (value == null) {
            try {
                var result = ConstantCache.keep(8, ConstantCache.constant(bootstrapHandle0(), MethodHandles.lookup(), "", long.class, 8053788655024370227L, 1017390533), null);
                value = result;
            } catch (LinkageError failure) {
                value = ConstantCache.keep(8, null, failure);
            }
        }
        return (long) value.get();
    }

    private static int intConstant8() {
        ConstantCache value = ConstantCache.cells.get(9);
        if (value == null) {
            try {
                var result = ConstantCache.keep(9, ConstantCache.constant(bootstrapHandle0(), MethodHandles.lookup(), "", int.class, -4359639102223799849L, -914727953), null);
                value = result;
            } catch (LinkageError failure) {
                value = ConstantCache.keep(9, null, failure);
            }
        }
        return (int) value.get();
    }

    private static float floatConstant7() {
        ConstantCache value = ConstantCache.cells.get(10);
        if (value == null) {
            try {
                var result = ConstantCache.keep(10, ConstantCache.constant(bootstrapHandle0(), MethodHandles.lookup(), "", float.class, -4478473143865503577L, 1991646815), null);
                value = result;
            } catch (LinkageError failure) {
                value = ConstantCache.keep(10, null, failure);
            }
        }
        return (float) value.get();
    }

    private static float floatConstant8() {
        ConstantCache value = ConstantCache.cells.get(11);
        if (value == null) {
            try {
                var result = ConstantCache.keep(11, ConstantCache.constant(bootstrapHandle0(), MethodHandles.lookup(), "", float.class, 2473082694691370269L, 122705435), null);
                value = result;
            } catch (LinkageError failure) {
                value = ConstantCache.keep(11, null, failure);
            }
        }
        return (float) value.get();
    }

}

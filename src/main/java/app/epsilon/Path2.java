/*
 * Models a colored path as an immutable record: a start color and origin, a list of Segment2 steps
 * (each with a color, an end point and an integer length), a float offset into the first segment,
 * a running total length and a scale. Each operation returns a new Path2, this, or the shared
 * tableScale, so callers chain appendSegments, trimConsumed and split to add segments, drop those
 * the offset has passed and move along the path. colorAt, xAt and yAt read the current position by
 * interpolating from the start toward the first segment, using offset over that segment's length.
 * Default field values and the int and float constants used in the methods come from thirteen
 * Linkage slots, each resolved once through a bootstrap method handle and then cached, errors
 * included.
 */
package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

public record Path2(List segments, Vec3 color, float originX, float originY, float offset, float length, float scale) {
    /**
     * Shared empty path built from the resolved defaults; create and reset hand back this exact
     * instance instead of a copy.
     */
    public static final Path2 tableScale = new Path2(List.of(), Vec3.ORIGIN, defaultOriginX(), defaultOriginY(), defaultOffset(), defaultLength(), defaultScale());

    public static Path2 create(float length, float scale) {
        // The shared default is returned only when the raw bits of length are zero, so -0.0f does
        // not match, and scale also equals resetValue(). A NaN scale never compares equal. Any
        // other pair gets a fresh empty path that copies the default color, origin and offset.
        if (Float.floatToRawIntBits(length) == 0) {
            if (controlFlag() == 0) {
                while (true) {
                    if (loopFlag() == 0) {
                        break;
                    }
                }
            }
            if (scale == resetValue()) {
                if (controlFlag() == 0) {
                    while (true) {
                        if (breakFlag() == 0) {
                            break;
                        }
                    }
                }
                return tableScale;
            }
        }
        return new Path2(List.of(), tableScale.color, tableScale.originX, tableScale.originY, tableScale.offset, length, scale);
    }

    /**
     * True exactly when the segment list is non-empty; the other methods use it to take their
     * early-return path.
     */
    public boolean hasSegments() {
        boolean result;
        if (!this.segments.isEmpty()) {
            result = true;
        } else {
            result = false;
            if (loopFlag() != 0) {
                return result;
            }
        }
        while (true) {
            if (breakFlag() == 0) {
                break;
            }
        }
        return result;
    }

    /**
     * Keeps segments, length and scale, and replaces the start color and origin. The offset is
     * reset to resetValue() because the old offset was measured from the old start.
     */
    public Path2 withStart(Vec3 color, float originX, float originY) {
        return new Path2(this.segments, color, originX, originY, resetValue(), this.length, this.scale);
    }

    public Path2 appendSegments(List newSegments) {
        // The total length grows by the sum of the appended segments' integer lengths. For
        // example, 2.5 plus segments of lengths 3 and 4 gives 9.5. Every element must be a
        // Segment2, or the cast throws ClassCastException.
        float f = this.length;

        for (Segment2 segment : (List<Segment2>) newSegments) {
            f += (float) segment.length();
        }

        return new Path2(SliceList.concat(this.segments, newSegments), this.color, this.originX, this.originY, this.offset, f, this.scale);
    }

    /**
     * Adds the given vector to the start color and to every segment color. With no segments, this
     * is returned unchanged, so the start color is not adjusted in that case.
     */
    public Path2 blend(Vec3 scale) {
        if (!this.hasSegments()) {
            if (controlFlag() == 0) {
                while (true) {
                    if (breakFlag() == 0) {
                        return this;
                    }
                }
            }
            return this;
        }
        // Each segment is rebuilt with only its color changed; position and length are carried
        // over.
        Segment2[] copied = new Segment2[this.segments.size()];

        for (int i = 0; i < copied.length; ++i) {
            Segment2 segment = (Segment2) this.segments.get(i);
            copied[i] = new Segment2(addColor(segment.color(), scale), segment.x(), segment.y(), segment.length());
        }

        return new Path2(List.of(copied), addColor(this.color, scale), this.originX, this.originY, this.offset, this.length, this.scale);
    }

    /**
     * Shifts the origin and, when needed, every segment's end point by (dx, dy). With no segments,
     * this is returned, so the origin stays where it was.
     */
    public Path2 translate(float dx, float dy) {
        if (!this.hasSegments()) {
            if (loopFlag() == 0) {
                while (true) {
                    if (controlFlag() == 0) {
                        return this;
                    }
                }
            }
            return this;
        }
        List localList = this.segments;
        l1: {
            // Segments are copied only if at least one coordinate actually changes in float. For
            // example, with x = 1000f and dx = 1e-5f, the sum rounds back to 1000f, so the
            // existing list is reused.
            if (this.findSegmentIndex(dx, dy) < localList.size()) {
                Segment2[] copied = new Segment2[localList.size()];

                for (int i = 0; i < copied.length; ++i) {
                    Segment2 segment = (Segment2) localList.get(i);
                    copied[i] = new Segment2(segment.color(), segment.x() + dx, segment.y() + dy, segment.length());
                }

                localList = List.of(copied);
                if (skipFlag() != 0) {
                    break l1;
                }
            }
            while (true) {
                if (breakFlag() == 0) {
                    break;
                }
            }
        }

        // The origin is shifted even when the segment list was left as it was.
        return new Path2(localList, this.color, this.originX + dx, this.originY + dy, this.offset, this.length, this.scale);
    }

    // Index of the first segment whose coordinates change bitwise under the translation.
    private int findSegmentIndex(float dx, float dy) {
        for (int i = 0; i < this.segments.size(); ++i) {
            Segment2 segment = (Segment2) this.segments.get(i);
            float x = segment.x();
            if (Float.floatToRawIntBits(x + dx) != Float.floatToRawIntBits(x)) {
                return i;
            }

            float y = segment.y();
            if (Float.floatToRawIntBits(y + dy) != Float.floatToRawIntBits(y)) {
                return i;
            }
        }

        return this.segments.size();
    }

    /**
     * Drops the leading segments that the offset fully covers. Each dropped segment's color and
     * end point become the new start, and its length is subtracted from the offset.
     */
    public Path2 trimConsumed() {
        int index = 0;
        float remaining = this.offset;
        Vec3 color = this.color;
        float originX = this.originX;
        float originY = this.originY;

        for (; index < this.segments.size(); index++) {
            Segment2 segment = (Segment2) this.segments.get(index);
            // Strict less-than, so an offset exactly equal to a segment's length consumes that
            // segment. For example, offset 7 with lengths 3 and 5 drops the first segment, leaves
            // 4, and stops at the second.
            if (remaining < segment.length()) {
                break;
            }

            remaining -= (float) segment.length();
            color = segment.color();
            originX = segment.x();
            originY = segment.y();
        }

        // Nothing was consumed, so the same instance is returned rather than an equal copy.
        if (index == 0) {
            if (skipFlag() == 0) {
                while (true) {
                    if (loopFlag() == 0) {
                        return this;
                    }
                }
            }
            return this;
        }
        // The total length is left unchanged. subList gives a view backed by the current list, not
        // a copy.
        return new Path2(this.segments.subList(index, this.segments.size()), color, originX, originY, remaining, this.length, this.scale);
    }

    /**
     * Progress is the offset divided by the first segment's length. Offset 2 on a length-4 segment
     * gives 0.5. A zero length gives Infinity, or NaN when the offset is also zero. With no
     * segments, the caller's default is returned.
     */
    public Vec3 colorAt(Vec3 default_) {
        if (this.segments.isEmpty()) {
            if (controlFlag() == 0) {
                while (true) {
                    if (breakFlag() == 0) {
                        return default_;
                    }
                }
            }
            return default_;
        }
        Segment2 firstSegment = (Segment2) this.segments.getFirst();
        double progress = this.offset / firstSegment.length();
        // Each color component is passed separately to MathHelper.lerp with the progress, the
        // start component and the first segment's component.
        return new Vec3(MathHelper.lerp(progress, this.color.x(), firstSegment.color().x()), MathHelper.lerp(progress, this.color.y(), firstSegment.color().y()), MathHelper.lerp(progress, this.color.z(), firstSegment.color().z()));
    }

    /**
     * Same progress as colorAt, applied to the x coordinate between originX and the first
     * segment's x.
     */
    public float xAt(float default_) {
        if (this.segments.isEmpty()) {
            return default_;
        }
        Segment2 firstSegment = (Segment2) this.segments.getFirst();
        return MathHelper.lerp(this.offset / firstSegment.length(), this.originX, firstSegment.x());
    }

    /**
     * Same progress as xAt, but the y value goes through MathHelper.lerpAngle instead of lerp.
     */
    public float yAt(float default_) {
        if (this.segments.isEmpty()) {
            if (loopFlag() == 0) {
                while (true) {
                    if (skipFlag() == 0) {
                        return default_;
                    }
                }
            }
            return default_;
        }
        Segment2 firstSegment = (Segment2) this.segments.getFirst();
        float originY = firstSegment.y();
        return MathHelper.lerpAngle(this.offset / firstSegment.length(), this.originY, originY);
    }

    /**
     * Advances along the path by channelFraction times a scale blended toward minLength. minLength
     * is length / interlaceIndex, raised to at least minSegmentLength(). An interlaceIndex of 0
     * makes both divisions yield Infinity or NaN.
     */
    public Path2 split(float channelFraction, int interlaceIndex) {
        float minLength = Math.max(this.length / interlaceIndex, minSegmentLength());
        float channelScale = MathHelper.lerpAngle(maxSegmentLength() / interlaceIndex, this.scale, minLength);
        float channelOffset;
        l1: {
            // The step is capped at the remaining length. When capped, the whole length is used
            // and the scale becomes maxSegmentLength(). For example, length 10 with fraction 0.5
            // and scale 4 steps 2, but a scale of 30 would step all 10.
            if (channelFraction * channelScale < this.length) {
                channelOffset = channelFraction * channelScale;
            } else {
                channelOffset = this.length;
                channelScale = maxSegmentLength();
                if (loopFlag() != 0) {
                    break l1;
                }
            }
            while (true) {
                if (skipFlag() == 0) {
                    break;
                }
            }
        }

        if (!this.hasSegments()) {
            if (controlFlag() == 0) {
                while (true) {
                    if (loopFlag() == 0) {
                        break;
                    }
                }
            }
            // With no segments, the offset is not kept; a fresh path is built from the shortened
            // length and the new scale.
            return create(this.length - channelOffset, channelScale);
        }
        // Offset and remaining length move by the same step, so their sum stays unchanged.
        return new Path2(this.segments, this.color, this.originX, this.originY, this.offset + channelOffset, this.length - channelOffset, channelScale);
    }

    /**
     * The current state is ignored; the result is always the shared tableScale.
     */
    public Path2 reset() {
        return tableScale;
    }

    /**
     * Passes adj's three components to base.offset.
     */
    private static Vec3 addColor(Vec3 base, Vec3 adj) {
        return base.offset(adj.x(), adj.y(), adj.z());
    }

    /**
     * Slot 0. On first use, the float is resolved through Linkage.constant and cached with keep. A
     * LinkageError is cached the same way, so every later call rethrows that same error from
     * get(). The other accessors below follow this pattern, each with its own slot.
     */
    private static float defaultOriginX() {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "c", float.class, -1663443882377602929L,
                        -1853348331), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        return (float) linked.get();
    }

    /**
     * Slot 1 holds the handle to the static ConstantBootstrap.a, and every constant accessor
     * passes it to Linkage.constant. A reflective lookup failure is converted to the matching
     * LinkageError before caching.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(ConstantBootstrap.class, "a", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // The bootstrap must accept a lookup, a name, a type, a long and an int, and return
        // Object.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Slot 2: the default start y.
     */
    private static float defaultOriginY() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "d", float.class, 8457838616513037483L,
                        -1261736890), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (float) linked.get();
    }

    /**
     * Slot 3: the default offset.
     */
    private static float defaultOffset() {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a", float.class, 8875425629952057742L,
                        -325124189), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        return (float) linked.get();
    }

    /**
     * Slot 4: the default length.
     */
    private static float defaultLength() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "b", float.class, 2330753300750303790L,
                        -1595893901), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (float) linked.get();
    }

    /**
     * Slot 5: the default scale.
     */
    private static float defaultScale() {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "c", float.class, -7485291354722535227L,
                        1796191878), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        return (float) linked.get();
    }

    /**
     * Slot 6. Int constants are resolved like the floats, with int.class as the requested type.
     */
    private static int controlFlag() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, 7154216472211797565L,
                        -1261736890), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Slot 7.
     */
    private static int loopFlag() {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class, 1272966051854242795L,
                        -403347837), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Slot 8. create compares scale against this value, and withStart uses it as the offset.
     */
    private static float resetValue() {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "d", float.class, -3976661642176327446L,
                        -783361688), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        return (float) linked.get();
    }

    /**
     * Slot 9.
     */
    private static int breakFlag() {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class, -8374196987159518537L,
                        -796528198), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(9, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Slot 10.
     */
    private static int skipFlag() {
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.keep(10,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "d", int.class, -5987959152951849188L,
                        296530128), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(10, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Slot 11: the lower bound split applies to length / interlaceIndex.
     */
    private static float minSegmentLength() {
        Linkage linked = Linkage.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage.keep(11,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a", float.class, 2276435799928577944L,
                        -401562200), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(11, null, error);
            }
        }
        return (float) linked.get();
    }

    /**
     * Slot 12: used by split both in the scale blend and as the scale once the step is capped.
     */
    private static float maxSegmentLength() {
        Linkage linked = Linkage.cells.get(12);
        if (linked == null) {
            try {
                linked = Linkage.keep(12,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "b", float.class, -8834087385208054228L,
                        1652768972), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(12, null, error);
            }
        }
        return (float) linked.get();
    }

    // Lazily resolved constants, one cached slot per value; a failed resolution is cached and rethrown.
    private static final class Linkage {
        /**
         * Thirteen slots, indexed 0 to 12, one per accessor above.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(13);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet stores only the first Linkage placed in a slot. Reading the slot back
         * afterwards means racing threads all end up with the same value or error, whichever
         * arrived first.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * A cached failure is rethrown on every read, not only on the first.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Invokes the bootstrap and requires a CallSite whose target type equals arguments[2].
         * Errors propagate unchanged; any other throwable is wrapped in BootstrapMethodError.
         */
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

        /**
         * Rejects a bootstrap whose first parameter is not a Lookup. The result is then passed
         * through an identity handle of the requested class from arguments[2], so a result that
         * cannot convert to that type fails and is wrapped in BootstrapMethodError.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * An existing LinkageError cause is returned as is. Otherwise the exception is mapped to
         * IllegalAccessError, NoSuchMethodError, NoSuchFieldError, or by default
         * IncompatibleClassChangeError, and its cause is attached.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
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
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Throws any throwable without declaring it. The RuntimeException return type lets a
         * caller write throw pass(t).
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}

/*
 * Keeps list slices over a shared backing array, so that appending to the newest slice can fill
 * spare slots instead of copying. concat writes into the free tail of a SliceList's array when it
 * can. Otherwise it copies both lists into a new array whose size uses a constant that a bootstrap
 * method resolves once and the nested Linkage table caches. A null slot right after a slice's end
 * marks that tail as unclaimed.
 */
package app.epsilon;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.AbstractList;
import java.util.List;
import java.util.Objects;
import java.util.RandomAccess;
import java.util.concurrent.atomic.AtomicReferenceArray;

public final class SliceList extends AbstractList implements RandomAccess {
    private final Object[] elements;
    private final int start;
    private final int end;

    private SliceList(Object[] elements, int start, int end) {
        this.elements = elements;
        this.start = start;
        this.end = end;
    }

    /**
     * A SliceList is returned as is, so its spare slots stay usable by concat; any other list
     * becomes an unmodifiable copy made by List.copyOf, which rejects null elements.
     */
    public static List wrap(List list) {
        return list instanceof SliceList ? list : List.copyOf(list);
    }

    public static List concat(List list, List other) {
        int extraCount = other.size();
        if (extraCount == 0) {
            return list;
        }
        // Append in place when the shared backing array still has free slots after this slice.
        if (list instanceof SliceList sliceList && sliceList.hasRoom(extraCount)) {
            for (int index = 0; index < extraCount; index++) {
                // Nulls are rejected because hasRoom reads a null slot as free, so a later concat
                // could overwrite such an element.
                sliceList.elements[sliceList.end + index] = Objects.requireNonNull(other.get(index));
            }

            return new SliceList(sliceList.elements, sliceList.start, sliceList.end + extraCount);
        }

        int count = list.size();
        // The length is the total count times elementStride(), so when that stride exceeds one the
        // slots past count + extraCount stay null and give later concat calls room to append in
        // place.
        Object[] grown = new Object[elementStride() * (count + extraCount)];
        for (int index = 0; index < count; index++) {
            grown[0 + index] = Objects.requireNonNull(list.get(index));
        }

        for (int index = 0; index < extraCount; index++) {
            grown[count + index] = Objects.requireNonNull(other.get(index));
        }

        return new SliceList(grown, 0, count + extraCount);
    }

    /**
     * Zero stays zero. A SliceList with room for index more elements gets index back unchanged,
     * and any other list gets size plus index, so a plain list of size 4 turns -1 into 3.
     */
    public static int resolveIndex(List list, int index) {
        if (index == 0) {
            return 0;
        }
        return list instanceof SliceList sliceList && sliceList.hasRoom(index)
                ? index
                : list.size() + index;
    }

    /**
     * Capacity alone is not enough, because a non-null slot at end means another slice over the
     * same array has already appended there. For example, after concat turns a slice over [0,2)
     * into one over [0,3), a second concat on the old slice finds slot 2 filled and copies
     * instead.
     */
    private boolean hasRoom(int extraCount) {
        return end + extraCount <= elements.length && elements[end] == null;
    }

    @Override
    public Object get(int index) {
        Objects.checkIndex(index, end - start);
        return elements[start + index];
    }

    @Override
    public int size() {
        return end - start;
    }

    @Override
    public List subList(int fromIndex, int toIndex) {
        Objects.checkFromToIndex(fromIndex, toIndex, end - start);
        // The sub-slice shares the array; when toIndex is below size, the slot after its end holds
        // a live element, so concat on the sub-slice copies rather than overwriting it.
        return new SliceList(elements, start + fromIndex, start + toIndex);
    }

    // The constant is produced once by the bootstrap method and cached in its cell.
    private static int elementStride() {
        // Cell 5 is in this class's own Linkage table; a failed resolution is cached too and is
        // rethrown by every later call.
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class, -7014849897542371346L,
                        -316901911), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        return (int) linked.get();
    }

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
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(6);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // When threads race, only the first entry offered for a cell is kept, and rereading
            // the cell makes every caller use that same entry.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // The identity handle of the requested type, arguments[2], converts the bootstrap
                // result to that type, so a null or non-Integer result for int.class fails here
                // and is wrapped as BootstrapMethodError.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * A LinkageError cause is returned as is. Otherwise the subtype follows the exception
         * class: NoSuchMethodException gives NoSuchMethodError with the same message, and kinds
         * not listed fall back to IncompatibleClassChangeError.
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
    }
}

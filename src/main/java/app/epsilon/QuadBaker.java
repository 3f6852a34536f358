/*
 * Evaluates EventRule nodes against one Event lazily, keeping two parallel long bitsets, visited
 * and marked, sized at construction from the node count. scanNodes walks a range of indices,
 * skipping whole words whose bits show nothing to do, and returns true at the first index whose
 * rule already passed or now passes. A rule is evaluated only when its visited bit is clear, and
 * the bit is then set, so each index is evaluated at most once per instance. Every numeric
 * constant the scan uses comes from a private accessor that resolves it once through Bootstraps.a
 * and caches the result or the LinkageError in LinkCell.cells.
 */
package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

final class QuadBaker {
    /**
     * Raw list read by index; each element is cast to EventRule when evaluated, so any other
     * element type throws ClassCastException at that point.
     */
    private final List nodes;
    private final Event context;
    /**
     * One bit per node index, set after the rule at that index has been evaluated, whatever its
     * answer.
     */
    private final long[] visited;
    /**
     * One bit per node index, set only when the rule allowed the event; the same word layout as
     * visited.
     */
    private final long[] marked;

    QuadBaker(List nodes, Event context) {
        this.nodes = nodes;
        this.context = context;
        // Addition binds tighter than >>>, so this is (size + sizeBias()) >>> wordShift(); both
        // arrays share the resulting length.
        int wordCount = nodes.size() + sizeBias() >>> wordShift();
        this.visited = new long[wordCount];
        this.marked = new long[wordCount];
    }

    /**
     * Returns true as soon as an index in the range start..end is found to pass, and false once
     * the next index past end is reached. When counter is non-null, recordBf is called once for
     * every rule actually evaluated, not for indices skipped or already settled.
     */
    boolean scanNodes(int start, int end, StepCounter counter) {
        // find the first index at or after start that is unvisited or already marked
        int scanWord = start >>> scanShift();
        int index;
        while (true) {
            if (scanWord >= this.visited.length) {
                index = endIndex();
                break;
            }
            // ^ binds tighter than |, so this is marked | (visited ^ xorMask()).
            long candidates = this.marked[scanWord] | this.visited[scanWord] ^ xorMask();
            if (scanWord == start >>> wordShift()) {
                // Clears the bits below start within the first word; a long shift uses only the
                // low six bits of start, so this works on the bit position inside the word.
                candidates &= startMask() << start;
            }
            if (candidates != emptyWord()) {
                // Rebuilds the absolute index from the word number and the lowest set bit of the
                // candidate word.
                index = scanWord << wordShiftLeft() | Long.numberOfTrailingZeros(candidates);
                break;
            }
            scanWord++;
        }
        // The first search already jumped to an index past end when nothing qualifies, so the loop
        // may not run at all and the method returns false.
        while (index <= end) {
            int word = index >>> wordIndexShift();
            long mask = bitMaskBase() << index;
            // A visited bit on an index the search selected means the rule was settled on an
            // earlier call, so no evaluation is repeated here.
            if ((this.visited[word] & mask) != clearWord()) {
                return true;
            }
            if (counter != null) {
                counter.recordBf();
            }
            // The one place a rule is run; the visited bit is written right after so later calls
            // never run it again.
            boolean verified = ((EventRule) this.nodes.get(index)).allowsEvent(this.context);
            this.visited[word] = this.visited[word] | mask;
            // Only a passing rule sets its marked bit, which later scans treat as an immediate
            // true.
            if (verified) {
                this.marked[word] = this.marked[word] | mask;
                return true;
            }
            // advance to the next unvisited or marked index after this one
            int from = index + 1;
            int nextWord = from >>> scanShift();
            while (true) {
                int next;
                if (nextWord < this.visited.length) {
                    long pending = this.marked[nextWord] | this.visited[nextWord] ^ xorMask();
                    // Same trimming as the first search: only the word holding from needs its
                    // lower bits masked off.
                    if (nextWord == from >>> wordShift()) {
                        pending &= nextMask() << from;
                    }
                    // A word with nothing pending is skipped whole, so long runs of settled
                    // indices cost one comparison per 64 bits.
                    if (pending == nextEmptyWord()) {
                        nextWord++;
                        continue;
                    }
                    next = nextWord << scanShift() | Long.numberOfTrailingZeros(pending);
                } else {
                    // Past the last word, noIndex() becomes the index that the loop condition
                    // compares against end.
                    next = noIndex();
                }
                index = next;
                break;
            }
        }
        return false;
    }

    /**
     * Resolves the bootstrap handle once and caches it in slot 1; a failed lookup is turned into a
     * LinkageError and cached, so every later call rethrows it.
     */
    private static MethodHandle bootstrapHandle() {
        LinkCell linked = LinkCell.cells.get(1);
        if (linked == null) {
            try {
                linked = LinkCell.keep(1, MethodHandles.lookup().findStatic(Bootstraps.class, "a", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = LinkCell.keep(1, null, LinkCell.failure(error));
            } catch (LinkageError error) {
                linked = LinkCell.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

/**
 * Signature (Lookup, String, Class, long, int) returning Object; it must match both the
 * Bootstraps.a method looked up and the argument list each accessor passes.
 */
private static MethodType bootstrapType() {
    return MethodType.methodType((Class)Object.class, new Class[]{MethodHandles.Lookup.class, String.class, Class.class, Long.TYPE, Integer.TYPE});
}

/**
 * Each accessor below follows one pattern: read its slot, and if empty resolve the value through
 * the bootstrap handle with a name, a result type and two numeric arguments, then store it; the
 * first stored result wins.
 */
private static int sizeBias() {
    LinkCell linked = LinkCell.cells.get(0);
    if (linked == null) {
        try {
            linked = LinkCell.keep(0, LinkCell.constant(bootstrapHandle(), MethodHandles.lookup(), "a", Integer.TYPE, -4058487168690927302L, 319512567), null);
        } catch (LinkageError error) {
            linked = LinkCell.keep(0, null, error);
        }
    }
    return (int) linked.get();
}

private static int wordShift() {
    LinkCell linked = LinkCell.cells.get(2);
    if (linked == null) {
        try {
            linked = LinkCell.keep(2, LinkCell.constant(bootstrapHandle(), MethodHandles.lookup(), "b", Integer.TYPE, 4896449142163108016L, -1732754373), null);
        } catch (LinkageError error) {
            linked = LinkCell.keep(2, null, error);
        }
    }
    return (int) linked.get();
}

private static int scanShift() {
    LinkCell linked = LinkCell.cells.get(3);
    if (linked == null) {
        try {
            linked = LinkCell.keep(3, LinkCell.constant(bootstrapHandle(), MethodHandles.lookup(), "c", Integer.TYPE, -8671935924422325119L, -458377180), null);
        } catch (LinkageError error) {
            linked = LinkCell.keep(3, null, error);
        }
    }
    return (int) linked.get();
}

private static int endIndex() {
    LinkCell linked = LinkCell.cells.get(4);
    if (linked == null) {
        try {
            linked = LinkCell.keep(4, LinkCell.constant(bootstrapHandle(), MethodHandles.lookup(), "c", Integer.TYPE, -7854809248829792763L, 2013754318), null);
        } catch (LinkageError error) {
            linked = LinkCell.keep(4, null, error);
        }
    }
    return (int) linked.get();
}

private static long xorMask() {
    LinkCell linked = LinkCell.cells.get(5);
    if (linked == null) {
        try {
            linked = LinkCell.keep(5, LinkCell.constant(bootstrapHandle(), MethodHandles.lookup(), "a", Long.TYPE, 7060585917446395646L, 1442100632), null);
        } catch (LinkageError error) {
            linked = LinkCell.keep(5, null, error);
        }
    }
    return (long) linked.get();
}

private static long startMask() {
    LinkCell linked = LinkCell.cells.get(6);
    if (linked == null) {
        try {
            linked = LinkCell.keep(6, LinkCell.constant(bootstrapHandle(), MethodHandles.lookup(), "b", Long.TYPE, -4512814494313278215L, -1932836336), null);
        } catch (LinkageError error) {
            linked = LinkCell.keep(6, null, error);
        }
    }
    return (long) linked.get();
}

private static long emptyWord() {
    LinkCell linked = LinkCell.cells.get(7);
    if (linked == null) {
        try {
            linked = LinkCell.keep(7, LinkCell.constant(bootstrapHandle(), MethodHandles.lookup(), "c", Long.TYPE, 4694303578422630338L, 1608425649), null);
        } catch (LinkageError error) {
            linked = LinkCell.keep(7, null, error);
        }
    }
    return (long) linked.get();
}

private static int wordShiftLeft() {
    LinkCell linked = LinkCell.cells.get(8);
    if (linked == null) {
        try {
            linked = LinkCell.keep(8, LinkCell.constant(bootstrapHandle(), MethodHandles.lookup(), "a", Integer.TYPE, -1746513650659047907L, -1440925480), null);
        } catch (LinkageError error) {
            linked = LinkCell.keep(8, null, error);
        }
    }
    return (int) linked.get();
}

private static int wordIndexShift() {
    LinkCell linked = LinkCell.cells.get(9);
    if (linked == null) {
        try {
            linked = LinkCell.keep(9, LinkCell.constant(bootstrapHandle(), MethodHandles.lookup(), "d", Integer.TYPE, -4585653984101573975L, -983310304), null);
        } catch (LinkageError error) {
            linked = LinkCell.keep(9, null, error);
        }
    }
    return (int) linked.get();
}

private static long bitMaskBase() {
    LinkCell linked = LinkCell.cells.get(10);
    if (linked == null) {
        try {
            linked = LinkCell.keep(10, LinkCell.constant(bootstrapHandle(), MethodHandles.lookup(), "a", Long.TYPE, -6478197629467503161L, 378849300), null);
        } catch (LinkageError error) {
            linked = LinkCell.keep(10, null, error);
        }
    }
    return (long) linked.get();
}

private static long clearWord() {
    LinkCell linked = LinkCell.cells.get(11);
    if (linked == null) {
        try {
            linked = LinkCell.keep(11, LinkCell.constant(bootstrapHandle(), MethodHandles.lookup(), "b", Long.TYPE, 4871894427314972022L, -1351318970), null);
        } catch (LinkageError error) {
            linked = LinkCell.keep(11, null, error);
        }
    }
    return (long) linked.get();
}

private static long nextMask() {
    LinkCell linked = LinkCell.cells.get(12);
    if (linked == null) {
        try {
            linked = LinkCell.keep(12, LinkCell.constant(bootstrapHandle(), MethodHandles.lookup(), "d", Long.TYPE, 1932323287588388809L, -1992903334), null);
        } catch (LinkageError error) {
            linked = LinkCell.keep(12, null, error);
        }
    }
    return (long) linked.get();
}

private static long nextEmptyWord() {
    LinkCell linked = LinkCell.cells.get(13);
    if (linked == null) {
        try {
            linked = LinkCell.keep(13, LinkCell.constant(bootstrapHandle(), MethodHandles.lookup(), "d", Long.TYPE, -7087279809551500693L, 183997079), null);
        } catch (LinkageError error) {
            linked = LinkCell.keep(13, null, error);
        }
    }
    return (long) linked.get();
}

private static int noIndex() {
    LinkCell linked = LinkCell.cells.get(14);
    if (linked == null) {
        try {
            linked = LinkCell.keep(14, LinkCell.constant(bootstrapHandle(), MethodHandles.lookup(), "d", Integer.TYPE, 8592302041559466633L, -828795685), null);
        } catch (LinkageError error) {
            linked = LinkCell.keep(14, null, error);
        }
    }
    return (int) linked.get();
}

/**
 * One cached resolution outcome: either a value or a LinkageError, never read again once stored.
 */
private static final class LinkCell {
    final Object value;
    final LinkageError error;
    /**
     * Fixed at fifteen slots, one per accessor index 0 to 14; an index outside that range throws
     * IndexOutOfBoundsException.
     */
    static final AtomicReferenceArray<LinkCell> cells = new AtomicReferenceArray(15);

    LinkCell(Object value, LinkageError error) {
        this.value = value;
        this.error = error;
    }

    static LinkCell keep(int cell, Object value, LinkageError error) {
        // compareAndSet only fills an empty slot, so if two threads race, both return the first
        // cell stored and the loser's result is dropped.
        cells.compareAndSet(cell, null, new LinkCell(value, error));
        return cells.get(cell);
    }

    /**
     * Throwing the stored error on every call makes a failed resolution permanent for the class.
     */
    Object get() {
        if (this.error != null) {
            throw this.error;
        }
        return this.value;
    }

    /**
     * Requires the bootstrap result to be a CallSite whose target type equals arguments[2]; Errors
     * pass through unchanged and any other throwable is wrapped in BootstrapMethodError.
     */
    static Object site(MethodHandle bootstrap, Object ... arguments) {
        Object value;
        try {
            value = bootstrap.invokeWithArguments(arguments);
            if (!(value instanceof CallSite)) {
                throw new ClassCastException();
            }
            if (!((CallSite)value).getTarget().type().equals(arguments[2])) {
                throw new WrongMethodTypeException();
            }
        }
        catch (Error e) {
            throw e;
        }
        catch (Throwable e) {
            throw new BootstrapMethodError(e);
        }
        return value;
    }

    static Object constant(MethodHandle bootstrap, Object ... arguments) {
        try {
            // Rejects a bootstrap handle that cannot take a Lookup as its first argument before
            // invoking it.
            if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                throw new BootstrapMethodError();
            }
            // The result goes through an identity handle for the requested class, so a value that
            // cannot be converted to that type raises an exception here, which is then wrapped
            // below.
            return MethodHandles.identity((Class)((Class)arguments[2])).invoke(bootstrap.invokeWithArguments(arguments));
        }
        catch (Error e) {
            throw e;
        }
        catch (Throwable e) {
            throw new BootstrapMethodError(e);
        }
    }

    /**
     * Converts a reflective failure into the matching LinkageError: an existing LinkageError cause
     * is reused, otherwise access, method and field failures map to their Error counterparts and
     * anything else to IncompatibleClassChangeError.
     */
    static LinkageError failure(ReflectiveOperationException error) {
        if (error.getCause() instanceof LinkageError) {
            return (LinkageError)error.getCause();
        }
        LinkageError replacement = new IncompatibleClassChangeError(error.getMessage());
        if (error instanceof IllegalAccessException) {
            replacement = new IllegalAccessError(error.getMessage());
        }
        if (error instanceof NoSuchMethodException) {
            replacement = new NoSuchMethodError(error.getMessage());
        }
        if (error instanceof NoSuchFieldException) {
            replacement = new NoSuchFieldError(error.getMessage());
        }
        // Keeps the deepest available cause so the original failure stays visible in the stack
        // trace.
        replacement.initCause(error.getCause() == null ? (Throwable)error : error.getCause());
        return replacement;
    }

    /**
     * The unchecked cast lets any Throwable, checked or not, be thrown without being declared; the
     * return type only lets callers write throw pass(e).
     */
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
}

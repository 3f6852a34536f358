/*
 * Holds an unmodifiable element list together with a Codec and builds new pipelines from it,
 * routing each element step through the codec. applyAt is told the first element and a count, and
 * a skippable element whose function throws PositionException is split by expandBy and retried
 * part by part in flatMapElement or uniteElement. Operations such as peek, flatMap, transform,
 * concat, select and the partitioning methods set the consumed flag, after which the public
 * methods throw IllegalStateException; queries such as size, first, minOf and anyMatch only check
 * it. Result lists at or above a size threshold pass through transformAll before being copied.
 * Thresholds, seeds, messages and guard numbers are decoded once through a method handle to
 * ConstantDecoder, and each value or linkage error is cached in ConstantLinkage.cells.
 */
package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.OptionalInt;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.BinaryOperator;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.ToIntFunction;

/**
 * An immutable sequence of elements bound to a {@link Codec}. Most operations
 * consume the pipeline and return a new one.
 */
public final class Pipeline {

    /**
     * Read once during class initialization from cache cell 0. Because get rethrows a cached
     * LinkageError, a decoding failure here surfaces while Pipeline is first initialized.
     */
    public static final int INLINE_LIMIT = inlineLimit();

    /**
     * Holds the value smallLimit() returns, cached in cell 2; transform calls that method directly
     * rather than reading this field.
     */
    public static final int SMALL_LIMIT = smallLimit();

    /**
     * The codec every element step goes through. The constructor rejects null, and concat compares
     * codecs by reference, so two equal but distinct codec objects can't be joined.
     */
    private final Codec tracker;
    /**
     * Unmodifiable raw list. The constructor is private, and each caller in this class passes a
     * List.copyOf result, List.of(), or another pipeline's list, so two pipelines can share one
     * list without copying it.
     */
    final List items;

    /**
     * Stores the list as given, without copying; this is why each caller passes an already
     * unmodifiable list.
     */
    private Pipeline(Codec tracker, List items) {
        this.tracker = Objects.requireNonNull(tracker);
        this.items = items;
    }

    /**
     * Builds a pipeline; a list at or above the threshold is first passed
     * through the codec's {@code transformAll}.
     */
    public static Pipeline from(Codec tracker, List recipe) {
        // Lists shorter than eagerLimit() are kept as they are, and longer ones go through
        // transformAll. Either way List.copyOf detaches the pipeline from the caller's list and
        // throws NullPointerException for a null element. With a threshold of N, a list of N-1
        // elements is stored untransformed, while one of N elements is transformed first.
        List transformed = recipe.size() < eagerLimit() ? recipe : tracker.transformAll(recipe);
        return new Pipeline(tracker, List.copyOf(transformed));
    }

    /** An empty pipeline. */
    public static Pipeline empty(Codec tracker) {
        // An empty list needs no threshold check and no codec call.
        return new Pipeline(tracker, List.of());
    }

    /** Wraps a list in a pipeline, passing a large one through the codec first. */
    private static Pipeline wrap(Codec tracker, List stored) {
        // Same shape as from, but measured against wrapLimit(). The partitioning methods and
        // mapEither use it for the list they return beside the lazily built pipeline.
        List transformed = stored.size() < wrapLimit() ? stored : tracker.transformAll(stored);
        return new Pipeline(tracker, List.copyOf(transformed));
    }

    /** Fails once this pipeline has been consumed. */
    private void checkNotConsumed() {
        // Called by the public methods, so a pipeline used up by a consuming operation rejects
        // later calls with the decoded consumedMessage text.
        if (consumed) {
            throw new IllegalStateException(consumedMessage());
        }
    }

    /** Records that this pipeline was consumed. */
    final void markConsumed() {
        // Checking first makes a second markConsumed on the same pipeline throw. The methods of
        // this class instead set the flag directly after their own check, with the same effect.
        checkNotConsumed();
        consumed = true;
    }

    /** Set once an operation has used up this pipeline. */
    private boolean consumed;

    /**
     * Reads the size without setting the flag, so the pipeline stays usable afterwards.
     */
    public int size() { checkNotConsumed(); return items.size(); }

    public boolean isEmpty() { checkNotConsumed(); return items.isEmpty(); }

    /** Returns a new pipeline with every element transformed by the codec. */
    public Pipeline map() {
        // Unlike the consuming operations, map neither sets the flag nor calls applyAt. It
        // transforms the elements one at a time, with no splitting of skippable elements and no
        // size threshold.
        checkNotConsumed();
        List extended = new ArrayList<>(items.size());
        for (Object c : items) {
            extended.add(tracker.transform(c));
        }
        return new Pipeline(tracker, List.copyOf(extended));
    }

    /** The codec's transform of the first element, or {@code null} when empty. */
    public Object first() {
        checkNotConsumed();
        Object result;
        if (items.isEmpty()) {
            // The guard checks here and below only choose a route. A call that returns gives the
            // codec's transform of the first element, or null for an empty pipeline, and the
            // pipeline is not consumed.
            if (guardOne() == 0) {
                while (true) {
                    if (guardTwo() == 0) {
                        break;
                    }
                }
            }
            result = null;
        } else {
            // Only the first element reaches the codec; the rest of the list is not touched.
            result = tracker.transform(items.getFirst());
            if (guardThree() != 0) {
                return result;
            }
        }
        while (true) {
            if (guardFour() == 0) {
                break;
            }
        }
        return result;
    }

    /** Applies the function to the first element; {@code null} when empty. */
    public Object mapFirst(Function bb) {
        // Does not consume the pipeline and does not call the codec.
        checkNotConsumed();
        Object result;
        if (items.isEmpty()) {
            if (guardOne() == 0) {
                while (true) {
                    if (guardFour() == 0) {
                        break;
                    }
                }
            }
            result = null;
        } else {
            // The function gets the raw first element. A PositionException it throws propagates,
            // because no splitting is done here.
            result = bb.apply(items.getFirst());
            if (guardTwo() != 0) {
                return result;
            }
        }
        while (true) {
            if (guardThree() == 0) {
                break;
            }
        }
        return result;
    }

    /** Visits each element for its effect and returns a pipeline over the same elements. */
    public Pipeline peek(Consumer visitor) {
        checkNotConsumed();
        // The flag is set before any visitor runs, so a visitor that throws still leaves this
        // pipeline consumed.
        consumed = true;
        int n = items.size();
        forceFirst: {
            if (n > 0) {
                if (guardOne() == 0) {
                    while (true) {
                        if (guardThree() == 0) {
                            break;
                        }
                    }
                }
                // applyAt is told the first element and the element count once, before any element
                // is visited; an empty pipeline skips the call.
                tracker.applyAt(items.getFirst(), n);
                if (guardTwo() != 0) {
                    break forceFirst;
                }
            }
            while (true) {
                if (guardTwo() == 0) {
                    break;
                }
            }
        }
        // Stays null while no skippable element has been seen, so without a split the original
        // list is reused. At the first skippable element, at index i, it is seeded with items 0 to
        // i-1 and then receives each later element, with skippable ones replaced by their parts.
        // For example, with items [a, s, b], where the visitor throws PositionException on s and
        // expandBy gives [s1, s2], the visitor sees a, s, s1, s2, b and the new list is [a, s1,
        // s2, b].
        List skippable = null;
        for (int i = 0; i < items.size(); i++) {
            Object c = items.get(i);
            if (!tracker.isSkippable(c)) {
                visitor.accept(c);
                // Non-skippable elements after a split still have to be appended so the rebuilt
                // list keeps the original order.
                if (skippable != null) skippable.add(c);
                continue;
            }
            if (skippable == null) skippable = new ArrayList<>(items.subList(0, i));
            flatMapElement(c, r -> {
                visitor.accept(r);
                return List.<Object>of(r);
            }).forEach(skippable::add);
        }
        List next;
        if (skippable == null) {
            if (guardOne() == 0) {
                while (true) {
                    if (guardOne() == 0) {
                        break;
                    }
                }
            }
            // No element was split, so the pipeline's own list carries over.
            next = items;
        } else {
            next = skippable;
        }
        List stored;
        shape: {
            // The carried-over or rebuilt list is compared with wrapLimit(); at or above it, the
            // whole list goes through transformAll before being copied.
            if (next.size() < wrapLimit()) {
                if (guardFour() == 0) {
                    while (true) {
                        if (guardThree() == 0) {
                            break;
                        }
                    }
                }
                stored = next;
            } else {
                stored = tracker.transformAll(next);
                if (guardThree() != 0) {
                    break shape;
                }
            }
            while (true) {
                if (guardFour() == 0) {
                    break;
                }
            }
        }
        return new Pipeline(tracker, List.copyOf(stored));
    }

    /** Expands each element into a list and collects the concatenation. */
    public Pipeline flatMap(Function expand) {
        checkNotConsumed();
        consumed = true;
        // An empty pipeline returns an empty one before applyAt is reached, so the codec is not
        // notified for zero elements.
        if (items.isEmpty()) {
            if (guardOne() == 0) {
                while (true) {
                    if (guardFour() == 0) {
                        break;
                    }
                }
            }
            return Pipeline.empty(tracker);
        }

        int n = items.size();
        if (n > 0) {
            if (guardFour() == 0) {
                while (true) {
                    if (guardOne() == 0) {
                        break;
                    }
                }
            }
            // Called once, with the first element and the total count, before any expansion runs.
            tracker.applyAt(items.getFirst(), n);
        }

        // A single element takes its own path, with eagerLimit() as the threshold. Two or more
        // elements are concatenated and compared against expandLimit(), so a result of the same
        // size may be transformed on one path and not on the other.
        if (items.size() == 1) {
            if (guardTwo() == 0) {
                while (true) {
                    if (guardOne() == 0) {
                        break;
                    }
                }
            }
            List beams = flatMapElement(items.getFirst(), expand);
            List stored;
            if (beams.size() < eagerLimit()) {
                if (guardTwo() == 0) {
                    while (true) {
                        if (guardTwo() == 0) {
                            break;
                        }
                    }
                }
                stored = beams;
            } else {
                stored = tracker.transformAll(beams);
            }
            return new Pipeline(tracker, List.copyOf(stored));
        }

        // Each element's expansion, including all parts of a split skippable element, is appended
        // in element order.
        List expanded = new ArrayList<>();
        for (Object c : items) {
            expanded.addAll(flatMapElement(c, expand));
        }
        List stored;
        shape: {
            if (expanded.size() < expandLimit()) {
                if (guardThree() == 0) {
                    while (true) {
                        if (guardFour() == 0) {
                            break;
                        }
                    }
                }
                stored = expanded;
            } else {
                stored = tracker.transformAll(expanded);
                if (guardFour() != 0) {
                    break shape;
                }
            }
            while (true) {
                if (guardThree() == 0) {
                    break;
                }
            }
        }
        return new Pipeline(tracker, List.copyOf(stored));
    }

    /**
     * Runs one element through the expansion. When a skippable element reports
     * a {@link PositionException}, it is split at that position and each part is
     * expanded in turn.
     */
    private List flatMapElement(Object c, Function expand) {
        // Non-skippable elements go straight to the function, and any exception it throws,
        // PositionException included, propagates to the caller.
        if (!tracker.isSkippable(c)) {
            return (List) expand.apply(c);
        }
        // The codec's transform is taken before the function runs, so a later split works on the
        // transformed value.
        Object focus = tracker.transform(c);
        try {
            // The function must return a List; the cast throws ClassCastException for anything
            // else.
            return (List) expand.apply(c);
        } catch (PositionException e) {
            List expanded = new ArrayList<>();
            // expandBy splits the transformed value at the reported position, and applyAt is told
            // the original element and the number of parts. Each part is expanded recursively, so
            // a part that is itself skippable and throws again is split further. A failure that
            // yields three parts calls applyAt(c, 3) and concatenates the three expansions.
            List repacked = tracker.expandBy(focus, e.getPosition());
            tracker.applyAt(c, repacked.size());
            for (Object p : repacked) {
                expanded.addAll(flatMapElement(p, expand));
            }
            return expanded;
        }
    }

    /**
     * Applies the function to one element. When a skippable element reports a
     * {@link PositionException}, it is split at that position and the results
     * of the parts are combined.
     */
    private Object uniteElement(Object c, Function function, BinaryOperator combine) {
        // Non-skippable elements are applied directly, with no recovery from a PositionException.
        if (!tracker.isSkippable(c)) {
            return function.apply(c);
        }
        try {
            return function.apply(c);
        } catch (PositionException e) {
            // united starts as null and takes the first part's result unchanged; later parts are
            // folded in left to right, so parts p1, p2, p3 give combine(combine(r1, r2), r3). If
            // expandBy yields no parts, null is returned. Unlike flatMapElement, the codec's
            // transform is taken only after the failure.
            Object united = null;
            List parts = tracker.expandBy(tracker.transform(c), e.getPosition());
            tracker.applyAt(c, parts.size());
            for (Object p : parts) {
                Object part = uniteElement(p, function, combine);
                united = united == null ? part : combine.apply(united, part);
            }
            return united;
        }
    }

    /** Replaces the element list with the function's result. */
    public Pipeline transform(Function fw) {
        checkNotConsumed();
        consumed = true;
        int count = items.size();
        forceFirst: {
            if (count > 0) {
                if (guardTwo() == 0) {
                    while (true) {
                        if (guardFour() == 0) {
                            break;
                        }
                    }
                }
                // applyAt gets the first element and the count before the function runs; an empty
                // pipeline skips it.
                tracker.applyAt(items.getFirst(), count);
                if (guardOne() != 0) {
                    break forceFirst;
                }
            }
            while (true) {
                if (guardThree() == 0) {
                    break;
                }
            }
        }
        // The function receives the whole unmodifiable element list and must return a List. The
        // result is measured against smallLimit(), which is the only difference from pipe, whose
        // threshold is eagerLimit().
        List result = (List) fw.apply(items);
        List transformed;
        shape: {
            if (result.size() < smallLimit()) {
                if (guardOne() == 0) {
                    while (true) {
                        if (guardThree() == 0) {
                            break;
                        }
                    }
                }
                transformed = result;
            } else {
                transformed = tracker.transformAll(result);
                if (guardTwo() != 0) {
                    break shape;
                }
            }
            while (true) {
                if (guardThree() == 0) {
                    break;
                }
            }
        }
        return new Pipeline(tracker, List.copyOf(transformed));
    }

    /** Replaces the element list with the function's result. */
    public Pipeline pipe(Function fw) {
        checkNotConsumed();
        consumed = true;
        int count = items.size();
        forceFirst: {
            if (count > 0) {
                if (guardThree() == 0) {
                    while (true) {
                        if (guardTwo() == 0) {
                            break;
                        }
                    }
                }
                // Same notification as in transform: first element and count, before the function
                // runs.
                tracker.applyAt(items.getFirst(), count);
                if (guardFour() != 0) {
                    break forceFirst;
                }
            }
            while (true) {
                if (guardTwo() == 0) {
                    break;
                }
            }
        }
        // The function sees the unmodifiable list; its result is measured against eagerLimit()
        // rather than smallLimit().
        List fin = (List) fw.apply(items);
        List transformed;
        shape: {
            if (fin.size() < eagerLimit()) {
                if (guardTwo() == 0) {
                    while (true) {
                        if (guardFour() == 0) {
                            break;
                        }
                    }
                }
                transformed = fin;
            } else {
                transformed = tracker.transformAll(fin);
                if (guardOne() != 0) {
                    break shape;
                }
            }
            while (true) {
                if (guardOne() == 0) {
                    break;
                }
            }
        }
        return new Pipeline(tracker, List.copyOf(transformed));
    }

    /** The smallest value the function yields over all elements; empty when there are none. */
    public OptionalInt minOf(ToIntFunction function) {
        checkNotConsumed();
        // No elements means an empty result, with no applyAt or function call; the pipeline is not
        // consumed.
        if (items.isEmpty()) {
            if (guardFour() == 0) {
                while (true) {
                    if (guardThree() == 0) {
                        break;
                    }
                }
            }
            return OptionalInt.empty();
        }
        int count = items.size();
        forceFirst: {
            if (count > 0) {
                if (guardFour() == 0) {
                    while (true) {
                        if (guardThree() == 0) {
                            break;
                        }
                    }
                }
                tracker.applyAt(items.getFirst(), count);
                if (guardTwo() != 0) {
                    break forceFirst;
                }
            }
            while (true) {
                if (guardOne() == 0) {
                    break;
                }
            }
        }
        // The fold starts at minSeed(), so the answer is the smaller of that seed and each
        // element's value. A split element contributes the minimum of its parts: values 5 and 3,
        // plus a split element whose parts give 7 and 2, yield min(seed, 5, 3, 2).
        int min = minSeed();
        for (Object c : items) {
            min = Math.min(min, ((Integer) uniteElement(c, function::applyAsInt,
                    (BinaryOperator<Integer>) Math::min)).intValue());
        }
        return OptionalInt.of(min);
    }

    /** The bitwise AND of the values the function yields; 0 when empty. */
    public int andAll(ToIntFunction function) {
        checkNotConsumed();
        // An empty pipeline gives 0 on each path that returns, with no applyAt call; the pipeline
        // is not consumed.
        if (items.isEmpty()) {
            if (guardTwo() == 0) {
                while (true) {
                    if (guardOne() == 0) {
                        return 0;
                    }
                }
            }
            return 0;
        }
        int count = items.size();
        forceFirst: {
            if (count > 0) {
                if (guardThree() == 0) {
                    while (true) {
                        if (guardFour() == 0) {
                            break;
                        }
                    }
                }
                tracker.applyAt(items.getFirst(), count);
                if (guardOne() != 0) {
                    break forceFirst;
                }
            }
            while (true) {
                if (guardTwo() == 0) {
                    break;
                }
            }
        }
        // The mask starts at andSeed(), and each element's value is ANDed in; a split element
        // contributes the AND of its parts. For example, values 12 and 10 (binary 1100 and 1010)
        // leave seed & 8.
        int mask = andSeed();
        for (int i = 0; i < items.size(); i++) {
            mask &= ((Integer) uniteElement(items.get(i), function::applyAsInt,
                    (BinaryOperator<Integer>) (x, y) -> x.intValue() & y.intValue())).intValue();
        }
        return mask;
    }

    /** The bitwise OR over all elements of 1 for a match and the miss value otherwise. */
    public int matchBits(Predicate predicate) {
        // Not consumed; an empty pipeline skips applyAt and returns 0.
        checkNotConsumed();
        int count = items.size();
        forceFirst: {
            if (count > 0) {
                tracker.applyAt(items.getFirst(), count);
                if (guardThree() != 0) {
                    break forceFirst;
                }
            }
            while (true) {
                if (guardTwo() == 0) {
                    break;
                }
            }
        }
        // Each element contributes 1 when the predicate holds and expandLimit()'s number when it
        // fails, and the contributions are ORed; a split element ORs its parts. So [match, miss]
        // gives 1 | expandLimit(), and a non-empty list of matches gives 1.
        int bits = 0;
        for (int i = 0; i < items.size(); i++) {
            bits |= ((Integer) uniteElement(items.get(i), o -> {
                int bit;
                if (predicate.test(o)) {
                    if (guardThree() == 0) {
                        while (true) {
                            if (guardFour() == 0) {
                                break;
                            }
                        }
                    }
                    bit = 1;
                } else {
                    // The miss value is the same decoded number that multi-element flatMap uses as
                    // its size threshold.
                    bit = expandLimit();
                    if (guardThree() != 0) {
                        return bit;
                    }
                }
                while (true) {
                    if (guardTwo() == 0) {
                        break;
                    }
                }
                return bit;
            }, (BinaryOperator<Integer>) (x, y) -> x.intValue() | y.intValue())).intValue();
        }
        return bits;
    }

    /** Whether any element matches; elements are visited up to the first match. */
    public boolean anyMatch(Predicate predicate) {
        checkNotConsumed();
        int i = 0;
        // Elements are tested in order, and the loop returns at the first match, so later elements
        // are not tested. The parts of a split element are combined by the lambda below.
        while (i < items.size()) {
            // On each path that returns, the combiner yields x || y; the guard checks only choose
            // the route.
            if (!(Boolean) uniteElement(items.get(i), predicate::test, (BinaryOperator<Boolean>) (x, y) -> {
                boolean either;
                decided: {
                    matched: {
                        if (!x) {
                            if (guardFour() == 0) {
                                while (true) {
                                    if (guardFour() == 0) {
                                        break;
                                    }
                                }
                            }
                            if (!y) {
                                either = false;
                                if (guardOne() != 0) {
                                    return either;
                                }
                                break decided;
                            }
                            if (guardOne() != 0) {
                                break matched;
                            }
                        }
                        while (true) {
                            if (guardThree() == 0) {
                                break;
                            }
                        }
                    }
                    either = true;
                }
                while (true) {
                    if (guardTwo() == 0) {
                        break;
                    }
                }
                return either;
            })) {
                i++;
                continue;
            }
            // applyAt is told how many elements were examined, up to and including the match; a
            // match at index 2 gives applyAt(first, 3).
            int seen = i + 1;
            if (seen > 0) {
                tracker.applyAt(items.getFirst(), seen);
            }
            return true;
        }
        // With no match, every element was examined, so applyAt gets the full count; an empty
        // pipeline returns false without calling it.
        int count = items.size();
        if (count > 0) {
            if (guardFour() == 0) {
                while (true) {
                    if (guardThree() == 0) {
                        break;
                    }
                }
            }
            tracker.applyAt(items.getFirst(), count);
            if (guardTwo() != 0) {
                return false;
            }
        }
        while (true) {
            if (guardOne() == 0) {
                break;
            }
        }
        return false;
    }

    /** Concatenates two pipelines that share the same codec, consuming both. */
    public Pipeline concat(Pipeline that) {
        // The self check comes before the consumed checks, so passing the pipeline to itself
        // raises IllegalArgumentException even after it has been consumed.
        if (that == this) {
            if (guardFour() == 0) {
                while (true) {
                    if (guardOne() == 0) {
                        break;
                    }
                }
            }
            throw new IllegalArgumentException(selfConcatMessage());
        }
        checkNotConsumed();
        that.checkNotConsumed();
        // Codecs are compared by reference. On a mismatch the exception is thrown before either
        // pipeline is marked, so both stay usable.
        if (this.tracker != that.tracker) {
            throw new IllegalArgumentException(codecMismatchMessage());
        }
        checkNotConsumed();
        // Both sides are marked only after all checks pass.
        consumed = true;
        that.checkNotConsumed();
        that.consumed = true;

        // When one side is empty, the other side's list is reused as is, with no applyAt call and
        // no threshold check.
        if (items.isEmpty()) {
            if (guardOne() == 0) {
                while (true) {
                    if (guardThree() == 0) {
                        break;
                    }
                }
            }
            return new Pipeline(that.tracker, that.items);
        }
        if (that.items.isEmpty()) {
            if (guardOne() == 0) {
                while (true) {
                    if (guardTwo() == 0) {
                        break;
                    }
                }
            }
            return new Pipeline(tracker, items);
        }
        int total = items.size() + that.items.size();
        forceFirst: {
            if (total > 0) {
                // applyAt gets this pipeline's first element and the combined count; 2 and 3
                // elements give applyAt(first, 5).
                tracker.applyAt(items.getFirst(), total);
                if (guardTwo() != 0) {
                    break forceFirst;
                }
            }
            while (true) {
                if (guardFour() == 0) {
                    break;
                }
            }
        }
        // This pipeline's elements come first, then the argument's, both in their original order.
        List joined = new ArrayList(items.size() + that.items.size());
        joined.addAll(items);
        joined.addAll(that.items);

        List transformed;
        shape: {
            // The joined list is measured against wrapLimit(), as in peek.
            if (joined.size() < wrapLimit()) {
                if (guardFour() == 0) {
                    while (true) {
                        if (guardThree() == 0) {
                            break;
                        }
                    }
                }
                transformed = joined;
            } else {
                transformed = tracker.transformAll(joined);
                if (guardOne() != 0) {
                    break shape;
                }
            }
            while (true) {
                if (guardFour() == 0) {
                    break;
                }
            }
        }
        return new Pipeline(tracker, List.copyOf(transformed));
    }

    /** Splits into all elements (built lazily) and the elements matching the predicate. */
    public ChainBuilder partition(Predicate satisfies) {
        checkNotConsumed();
        consumed = true;
        int n = items.size();
        if (n > 0) {
            if (guardFour() == 0) {
                while (true) {
                    if (guardTwo() == 0) {
                        break;
                    }
                }
            }
            // applyAt is called once, before any element is tested.
            tracker.applyAt(items.getFirst(), n);
        }
        // Collects the elements whose predicate holds, in original order.
        List matched = new ArrayList<>();
        List skippable = null;
        for (int i = 0; i < items.size(); i++) {
            Object c = items.get(i);
            if (!tracker.isSkippable(c)) {
                if (satisfies.test(c)) matched.add(c);
                if (skippable != null) skippable.add(c);
                continue;
            }
            // At the first skippable element, the rebuilt list is seeded with the earlier
            // elements. A skippable element is tested through flatMapElement; if the predicate
            // throws PositionException, each split part is tested instead, and each result is kept
            // in a Binding.
            if (skippable == null) skippable = new ArrayList<>(items.subList(0, i));
            for (Binding u : (List<Binding>) flatMapElement(c,
                    r -> List.<Object>of(new Binding(r, satisfies.test(r))))) {
                skippable.add(u.value);
                if (u.restricted) matched.add(u.value);
            }
        }
        // After a split, the supplier builds a new pipeline from kept on each call, passing it
        // through transformAll once it reaches wrapLimit(), and matched goes through wrap.
        if (skippable != null) {
            List kept = List.copyOf(skippable);
            return new ChainBuilder(() -> new Pipeline(tracker, List.copyOf(kept.size() < wrapLimit()
                    ? kept : tracker.transformAll(kept))), wrap(tracker, matched), null);
        }
        // Without a split, the supplier returns one pipeline over the original list, created here.
        // matched is copied without a threshold check, unlike the split path and splitBy.
        Pipeline current = new Pipeline(tracker, items);
        return new ChainBuilder(() -> current,
                new Pipeline(tracker, List.copyOf(matched)), null);
    }

    /** Splits into all elements (built lazily) and the elements matching the predicate. */
    public ChainBuilder splitBy(Predicate satisfies) {
        checkNotConsumed();
        consumed = true;
        int count = this.items.size();
        forceFirst: {
            if (count > 0) {
                if (guardOne() == 0) {
                    while (true) {
                        if (guardOne() == 0) {
                            break;
                        }
                    }
                }
                // applyAt is called once, before any element is tested.
                tracker.applyAt(items.getFirst(), count);
                if (guardThree() != 0) {
                    break forceFirst;
                }
            }
            while (true) {
                if (guardTwo() == 0) {
                    break;
                }
            }
        }
        // Splits skippable elements as partition does. Here both halves go through a threshold:
        // the supplier builds a new pipeline from kept on each call, and matched passes through
        // wrap.
        List rebuilt = null;
        List matched = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            Object c = items.get(i);
            if (!tracker.isSkippable(c)) {
                if (satisfies.test(c)) matched.add(c);
                if (rebuilt != null) rebuilt.add(c);
                continue;
            }

            if (rebuilt == null) rebuilt = new ArrayList<>(items.subList(0, i));
            for (Binding binding : (List<Binding>) flatMapElement(c,
                    r -> List.<Object>of(new Binding(r, satisfies.test(r))))) {
                rebuilt.add(binding.value);
                if (binding.restricted) matched.add(binding.value);
            }
        }
        List source;
        if (rebuilt == null) {
            if (guardFour() == 0) {
                while (true) {
                    if (guardThree() == 0) {
                        break;
                    }
                }
            }
            source = this.items;
        } else {
            source = rebuilt;
        }
        // Copied once here, so each supplier call starts from the same elements.
        List kept = List.copyOf(source);
        return new ChainBuilder(() -> new Pipeline(tracker, List.copyOf(kept.size() < wrapLimit()
                ? kept : tracker.transformAll(kept))), wrap(tracker, matched), null);
    }

    /**
     * Expands each element into bindings; returns all bound values (built
     * lazily) and the values whose binding is restricted.
     */
    public ChainBuilder partitionMapped(Function expandAndSplit) {
        checkNotConsumed();
        consumed = true;
        int count = items.size();
        forceFirst: {
            if (count > 0) {
                if (guardOne() == 0) {
                    while (true) {
                        if (guardTwo() == 0) {
                            break;
                        }
                    }
                }
                // applyAt is called once, before any expansion.
                tracker.applyAt(items.getFirst(), count);
                if (guardFour() != 0) {
                    break forceFirst;
                }
            }
            while (true) {
                if (guardThree() == 0) {
                    break;
                }
            }
        }
        // Each element, skippable or not, goes through flatMapElement, and the function's list
        // must hold Binding objects, or the loop throws ClassCastException. Each value goes to
        // all, and also to matched when its binding is restricted, keeping element order and
        // binding order within each element.
        List all = new ArrayList<>();
        List matched = new ArrayList<>();
        for (Object c : items) {
            for (Binding u : (List<Binding>) flatMapElement(c, expandAndSplit)) {
                all.add(u.value);
                if (u.restricted) matched.add(u.value);
            }
        }
        List kept = List.copyOf(all);
        return new ChainBuilder(() -> new Pipeline(tracker, List.copyOf(kept.size() < wrapLimit()
                ? kept : tracker.transformAll(kept))), wrap(tracker, matched), null);
    }

    /**
     * Returns the first function's flat map over the elements (run lazily) and
     * the second function's flat map over the transformed elements.
     */
    public ChainBuilder mapEither(Function fw1, Function fw2) {
        checkNotConsumed();
        consumed = true;
        int n = items.size();
        forceFirst: {
            if (n > 0) {
                if (guardTwo() == 0) {
                    while (true) {
                        if (guardOne() == 0) {
                            break;
                        }
                    }
                }
                // applyAt is called once, before either function runs.
                tracker.applyAt(items.getFirst(), n);
                if (guardThree() != 0) {
                    break forceFirst;
                }
            }
            while (true) {
                if (guardFour() == 0) {
                    break;
                }
            }
        }
        // The second function runs now, on each element's codec transform. Whether splitting
        // applies is decided by isSkippable on that transformed value, not on the original.
        List right = new ArrayList<>();
        for (Object c : items) {
            right.addAll(flatMapElement(tracker.transform(c), fw2));
        }

        // The first function runs only when the supplier is called. current.flatMap consumes
        // current, so a second supplier call throws IllegalStateException.
        Pipeline current = new Pipeline(tracker, items);
        return new ChainBuilder(() -> current.flatMap(fw1),
                wrap(tracker, right), null);
    }

    /** Applies the function to the first element; empty when there is none. */
    public OptionalInt mapFirstInt(ToIntFunction function) {
        checkNotConsumed();
        // Neither consumes the pipeline, calls the codec nor splits elements; the function sees
        // the raw first element.
        return items.isEmpty() ? OptionalInt.empty() : OptionalInt.of(function.applyAsInt(items.getFirst()));
    }

    /**
     * Expands each element into its group of branches. An expansion may give bindings or branch
     * steps: then only the values whose binding is restricted (that met the test), or the sessions
     * of accepted steps, stay in the group. An element none of whose values met the test is
     * rejected: the set is flagged, and its group keeps all its values, the candidates that the
     * flagged step's callers pick their setback from.
     */
    public BranchSet branch(Function expand) {
        checkNotConsumed();
        consumed = true;
        // One group per element, in element order; no applyAt call is made here.
        List<List> groups = new ArrayList<>(items.size());
        boolean rejected = false;
        for (Object c : items) {
            List group = new ArrayList();
            List all = new ArrayList();
            for (Object r : flatMapElement(c, expand)) {
                // A Binding adds its value to all, and to group when restricted. An accepted
                // BranchStep adds only its session to group, never to all. Any other result goes
                // into both.
                if (r instanceof Binding b) {
                    if (b.restricted) group.add(b.value);
                    all.add(b.value);
                } else if (r instanceof BranchStep step) {
                    if (step.accepted()) group.add(step.session());
                } else {
                    group.add(r);
                    all.add(r);
                }
            }
            // An element whose group stays empty flags the whole set and is stored as all instead.
            // Results Binding(x, unrestricted) and Binding(y, unrestricted) give the group [x, y]
            // and a rejected set. An element yielding only unaccepted steps keeps an empty group,
            // since all is empty too.
            rejected |= group.isEmpty();
            groups.add(group.isEmpty() ? all : group);
        }
        return new BranchSet(tracker, groups, rejected);
    }

    /**
     * Keeps the elements that meet the predicate; when none does, keeps every element and flags
     * the selection, whose elements {@link BranchSelection#map} then expands (as partition and
     * ChainBuilder.collect do).
     */
    public BranchSelection select(Predicate predicate) {
        checkNotConsumed();
        consumed = true;
        List kept = new ArrayList();
        for (Object c : items) {
            if (predicate.test(c)) kept.add(c);
        }
        // Fails only when elements exist and none passes, so an empty pipeline gives an empty,
        // unflagged selection. With [a, b] and no match, the selection keeps [a, b] and is
        // flagged.
        boolean failed = kept.isEmpty() && !items.isEmpty();
        return new BranchSelection(tracker, failed ? items : kept, failed);
    }

    /** Caches, per cell, a linked constant or the error raised while linking it. */
    private static final class ConstantLinkage {
        /**
         * Sixteen cells, indexes 0 to 15, each filled by one of the decoding methods below; cells
         * 1 and 6 hold method handles, and the others hold decoded values.
         */
        static final AtomicReferenceArray<ConstantLinkage> cells = new AtomicReferenceArray<ConstantLinkage>(16);
        final Object value;
        final LinkageError error;
        ConstantLinkage(Object value, LinkageError error) { this.value = value; this.error = error; }
        /**
         * compareAndSet stores an entry only into an empty cell. When two threads decode the same
         * cell at once, the first entry stored wins, and both get it back from cells.get. An error
         * entry is kept as well, so a failed cell is not retried.
         */
        static ConstantLinkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new ConstantLinkage(value, error));
            return cells.get(cell);
        }
        /**
         * A cached failure is rethrown as the same LinkageError instance on each call.
         */
        Object get() { if (error != null) throw error; return value; }

        /**
         * Invokes a bootstrap handle with args and accepts the result only if it is a CallSite
         * whose target type equals args[2]. Errors pass through unchanged; any other throwable is
         * wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle h, Object... args) {
            try {
                Object r = h.invokeWithArguments(args);
                if (!(r instanceof CallSite cs)) throw new ClassCastException();
                if (!cs.getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return r;
            }
            catch (Error e) { throw e; }
            catch (Throwable t) { throw new BootstrapMethodError(t); }
        }

        /**
         * The handle must take at least two parameters, with Lookup first. Its result is converted
         * to the class in args[2] through an identity handle, so a result of another type fails
         * and is wrapped in BootstrapMethodError. For int constants this unboxes an Integer, which
         * is boxed again on return.
         */
        static Object constant(MethodHandle h, Object... args) {
            try {
                if (h.type().parameterCount() < 2 || h.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                Class<?> r = (Class<?>) args[2];
                return MethodHandles.identity(r).invoke(h.invokeWithArguments(args));
            }
            catch (Error e) { throw e; }
            catch (Throwable t) { throw new BootstrapMethodError(t); }
        }

        /**
         * Reuses a cause that is already a LinkageError. Otherwise it picks IllegalAccessError,
         * NoSuchMethodError or NoSuchFieldError by exception type, falling back to
         * IncompatibleClassChangeError for others such as ClassNotFoundException, and chains the
         * cause, or the exception itself when there is none.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError x) return x;
            LinkageError x = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) x = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) x = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException) x = new NoSuchFieldError(e.getMessage());
            x.initCause(e.getCause() == null ? e : e.getCause());
            return x;
        }

        /** Rethrows any throwable without declaring it. */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T { throw (T) t; }
    }

    /**
     * The decoding methods share one pattern. A filled cell is returned directly. An empty one is
     * decoded through the number bootstrap with an empty name, the requested type and the two
     * numeric arguments passed unchanged, and the outcome, value or LinkageError, is cached. This
     * one uses cell 0.
     */
    private static int inlineLimit() {
        ConstantLinkage result = ConstantLinkage.cells.get(0);
        if (result == null) {
            try {
                result = ConstantLinkage.keep(0, ConstantLinkage.constant(numberBootstrap(), MethodHandles.lookup(), "", int.class, -304774499984557100L, -2045382754), null);
            }
            catch (LinkageError e) {
                result = ConstantLinkage.keep(0, null, e);
            }
        }
        return (int) result.get();
    }

    /**
     * Cell 1 caches the static method a of ConstantDecoder with the signature below. A failed
     * lookup is turned into a LinkageError by failure and cached, so each later call rethrows it.
     */
    private static MethodHandle numberBootstrap() {
        ConstantLinkage result = ConstantLinkage.cells.get(1);
        if (result == null) {
            try {
                result = ConstantLinkage.keep(1, MethodHandles.lookup().findStatic(ConstantDecoder.class, "a", numberBootstrapType()), null);
            }
            catch (ReflectiveOperationException e) {
                result = ConstantLinkage.keep(1, null, ConstantLinkage.failure(e));
            }
            catch (LinkageError e) {
                result = ConstantLinkage.keep(1, null, e);
            }
        }
        return (MethodHandle) result.get();
    }

    /**
     * Lookup, String, Class, long, int, returning Object: the five arguments constant passes, with
     * Lookup first as constant requires.
     */
    private static MethodType numberBootstrapType() {
        Class<?>[] types = new Class<?>[5];
        types[0] = MethodHandles.Lookup.class;
        types[1] = String.class;
        types[2] = Class.class;
        types[3] = long.class;
        types[4] = int.class;
        return MethodType.methodType(Object.class, types);
    }

    /**
     * Cell 2: the threshold that transform compares its result against.
     */
    private static int smallLimit() {
        ConstantLinkage result = ConstantLinkage.cells.get(2);
        if (result == null) {
            try {
                result = ConstantLinkage.keep(2, ConstantLinkage.constant(numberBootstrap(), MethodHandles.lookup(), "", int.class, -539713268929804279L, 1692868703), null);
            }
            catch (LinkageError e) {
                result = ConstantLinkage.keep(2, null, e);
            }
        }
        return (int) result.get();
    }

    /**
     * Cell 3: the threshold used by from, pipe and single-element flatMap.
     */
    private static int eagerLimit() {
        ConstantLinkage result = ConstantLinkage.cells.get(3);
        if (result == null) {
            try {
                result = ConstantLinkage.keep(3, ConstantLinkage.constant(numberBootstrap(), MethodHandles.lookup(), "", int.class, -8166057982846037003L, -1654584559), null);
            }
            catch (LinkageError e) {
                result = ConstantLinkage.keep(3, null, e);
            }
        }
        return (int) result.get();
    }

    /**
     * Cell 4: the threshold used by wrap, peek, concat and the lazily built halves of the
     * partitioning methods.
     */
    private static int wrapLimit() {
        ConstantLinkage result = ConstantLinkage.cells.get(4);
        if (result == null) {
            try {
                result = ConstantLinkage.keep(4, ConstantLinkage.constant(numberBootstrap(), MethodHandles.lookup(), "", int.class, -9047487173428257113L, 658516071), null);
            }
            catch (LinkageError e) {
                result = ConstantLinkage.keep(4, null, e);
            }
        }
        return (int) result.get();
    }

    /**
     * Cell 5, decoded through the string bootstrap: the message checkNotConsumed throws.
     */
    private static String consumedMessage() {
        ConstantLinkage result = ConstantLinkage.cells.get(5);
        if (result == null) {
            try {
                result = ConstantLinkage.keep(5, ConstantLinkage.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class, "", -1185620776), null);
            }
            catch (LinkageError e) {
                result = ConstantLinkage.keep(5, null, e);
            }
        }
        return (String) result.get();
    }

    /**
     * Cell 6: the same method name as the number bootstrap, told apart by the signature from
     * stringBootstrapType.
     */
    private static MethodHandle stringBootstrap() {
        ConstantLinkage result = ConstantLinkage.cells.get(6);
        if (result == null) {
            try {
                result = ConstantLinkage.keep(6, MethodHandles.lookup().findStatic(ConstantDecoder.class, "a", stringBootstrapType()), null);
            }
            catch (ReflectiveOperationException e) {
                result = ConstantLinkage.keep(6, null, ConstantLinkage.failure(e));
            }
            catch (LinkageError e) {
                result = ConstantLinkage.keep(6, null, e);
            }
        }
        return (MethodHandle) result.get();
    }

    /**
     * Differs from the number signature in its fourth parameter, a String, and in returning
     * String.
     */
    private static MethodType stringBootstrapType() {
        Class<?>[] types = new Class<?>[5];
        types[0] = MethodHandles.Lookup.class;
        types[1] = String.class;
        types[2] = Class.class;
        types[3] = String.class;
        types[4] = int.class;
        return MethodType.methodType(String.class, types);
    }

    /** Guard values that steer the spin loops around the branches of this class. */
    private static int guardOne() {
        // Cell 7. Like guardTwo to guardFour, the value is decoded once and cached, so each loop
        // and branch check that calls it reads the same number on each call.
        ConstantLinkage result = ConstantLinkage.cells.get(7);
        if (result == null) {
            try {
                result = ConstantLinkage.keep(7, ConstantLinkage.constant(numberBootstrap(), MethodHandles.lookup(), "", int.class, -1723164947981542260L, -27401191), null);
            }
            catch (LinkageError e) {
                result = ConstantLinkage.keep(7, null, e);
            }
        }
        return (int) result.get();
    }

    /**
     * Cell 8, read by the guard checks like guardOne.
     */
    private static int guardTwo() {
        ConstantLinkage result = ConstantLinkage.cells.get(8);
        if (result == null) {
            try {
                result = ConstantLinkage.keep(8, ConstantLinkage.constant(numberBootstrap(), MethodHandles.lookup(), "", int.class, 3128737529616284448L, -828708505), null);
            }
            catch (LinkageError e) {
                result = ConstantLinkage.keep(8, null, e);
            }
        }
        return (int) result.get();
    }

    /**
     * Cell 9, read by the guard checks like guardOne.
     */
    private static int guardThree() {
        ConstantLinkage result = ConstantLinkage.cells.get(9);
        if (result == null) {
            try {
                result = ConstantLinkage.keep(9, ConstantLinkage.constant(numberBootstrap(), MethodHandles.lookup(), "", int.class, -950051363905913600L, -1129047463), null);
            }
            catch (LinkageError e) {
                result = ConstantLinkage.keep(9, null, e);
            }
        }
        return (int) result.get();
    }

    /**
     * Cell 10, read by the guard checks like guardOne.
     */
    private static int guardFour() {
        ConstantLinkage result = ConstantLinkage.cells.get(10);
        if (result == null) {
            try {
                result = ConstantLinkage.keep(10, ConstantLinkage.constant(numberBootstrap(), MethodHandles.lookup(), "", int.class, -7456362983070459023L, -437215355), null);
            }
            catch (LinkageError e) {
                result = ConstantLinkage.keep(10, null, e);
            }
        }
        return (int) result.get();
    }

    /**
     * Cell 11: the threshold for multi-element flatMap and the miss value in matchBits.
     */
    private static int expandLimit() {
        ConstantLinkage result = ConstantLinkage.cells.get(11);
        if (result == null) {
            try {
                result = ConstantLinkage.keep(11, ConstantLinkage.constant(numberBootstrap(), MethodHandles.lookup(), "", int.class, -6734933652242971486L, 1496343708), null);
            }
            catch (LinkageError e) {
                result = ConstantLinkage.keep(11, null, e);
            }
        }
        return (int) result.get();
    }

    /**
     * Cell 12: the starting value of the minOf fold.
     */
    private static int minSeed() {
        ConstantLinkage result = ConstantLinkage.cells.get(12);
        if (result == null) {
            try {
                result = ConstantLinkage.keep(12, ConstantLinkage.constant(numberBootstrap(), MethodHandles.lookup(), "", int.class, 3038399306112858104L, -721079517), null);
            }
            catch (LinkageError e) {
                result = ConstantLinkage.keep(12, null, e);
            }
        }
        return (int) result.get();
    }

    /**
     * Cell 13: the starting mask of andAll.
     */
    private static int andSeed() {
        ConstantLinkage result = ConstantLinkage.cells.get(13);
        if (result == null) {
            try {
                result = ConstantLinkage.keep(13, ConstantLinkage.constant(numberBootstrap(), MethodHandles.lookup(), "", int.class, -4318601121229727555L, 1968612445), null);
            }
            catch (LinkageError e) {
                result = ConstantLinkage.keep(13, null, e);
            }
        }
        return (int) result.get();
    }

    /**
     * Cell 14: the message concat throws when given itself.
     */
    private static String selfConcatMessage() {
        ConstantLinkage result = ConstantLinkage.cells.get(14);
        if (result == null) {
            try {
                result = ConstantLinkage.keep(14, ConstantLinkage.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class, "", -277570613), null);
            }
            catch (LinkageError e) {
                result = ConstantLinkage.keep(14, null, e);
            }
        }
        return (String) result.get();
    }

    /**
     * Cell 15: the message concat throws when the two codecs differ.
     */
    private static String codecMismatchMessage() {
        ConstantLinkage result = ConstantLinkage.cells.get(15);
        if (result == null) {
            try {
                result = ConstantLinkage.keep(15, ConstantLinkage.constant(stringBootstrap(), MethodHandles.lookup(), "", String.class, "", 328504590), null);
            }
            catch (LinkageError e) {
                result = ConstantLinkage.keep(15, null, e);
            }
        }
        return (String) result.get();
    }
}

/*
 * Tracks which pages of a book item a page turn may lead to. loadBook reads each page's
 * click-event page targets from the item's book components and keeps one snapshot per stored page
 * index in an immutable set. canTurnTo checks a requested target against fixed targets, the dirty
 * flag, the current page's links and every snapshot. A StepCounter guard, when given, is charged
 * for the elements walked. The three fixed targets are resolved lazily through ConstantBootstrap
 * and cached in shared atomic cells.
 */
package app.epsilon;

import com.github.retrooper.packetevents.protocol.component.ComponentTypes;
import com.github.retrooper.packetevents.protocol.component.builtin.item.WrittenBookContent;
import com.github.retrooper.packetevents.util.Filterable;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;

import lombok.EqualsAndHashCode;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TranslatableComponent;
import net.kyori.adventure.text.event.ClickEvent;

@EqualsAndHashCode
final class BookPageState {

    /**
     * One immutable set of integer click targets per page, in page order; the reader methods only
     * test membership.
     */
    private List pages = List.of();
    private int pageIndex;
    /**
     * Holds PageSnapshot records; it is replaced with a fresh immutable set rather than mutated,
     * so copies can share it.
     */
    private Set history = Set.of();
    private boolean dirty;

    BookPageState() {
    }

    /**
     * Sharing references is enough here because every field value is immutable and is only ever
     * reassigned, never changed in place.
     */
    private BookPageState(BookPageState other) {
        pages = other.pages;
        pageIndex = other.pageIndex;
        history = other.history;
        dirty = other.dirty;
    }

    BookPageState copy() {
        return new BookPageState(this);
    }

    void markDirty(boolean unsavedEdits) {
        // OR-assignment makes the flag sticky: passing false never clears it, and no method in
        // this class resets it.
        dirty |= unsavedEdits;
    }

    /**
     * Charges the guard with the current history size before copying it. The record's equality
     * collapses a repeat of the same pages and index into one entry.
     */
    void recordSnapshot(StepCounter guard) {
        int guardSize = history.size();
        if (guard != null) {
            guard.addSteps(guardSize);
        }
        var next = new HashSet(history);
        next.add(new PageSnapshot(pages, pageIndex));
        history = Set.copyOf(next);
    }

    /**
     * Snapshots are re-based rather than replaced: old entries stay, and each also gains a twin
     * pointing at the new pages with its index clamped to [0, size]. For example, with 3 new
     * pages, a snapshot at page 5 adds (pages, 3), which pageLinksTo then rejects as out of range.
     */
    void loadBook(Actor book, StepCounter guard) {
        pages = readPages(book, guard);
        pageIndex = clampIndex(pageIndex, 0, pages.size());
        int historyGuardSize = history.size();
        if (guard != null) {
            guard.addSteps(historyGuardSize);
        }
        var next = new HashSet(history);
        for (var snapshot : (Set<PageSnapshot>) history) {
            next.add(new PageSnapshot(pages, clampIndex(snapshot.page(), 0, pages.size())));
        }
        history = Set.copyOf(next);
    }

    void setPageIndex(int newPageIndex) {
        // With 3 pages, 7 becomes 2 and -4 becomes 0. With no pages maxPage is -1, so any
        // non-negative input yields -1.
        int maxPage = pages.size() - 1;
        pageIndex = newPageIndex < 0 ? 0 : Math.min(newPageIndex, maxPage);
    }

    private static int clampIndex(int value, int min, int max) {
        return value < min ? min : Math.min(value, max);
    }

    /**
     * Order matters: page 1 and the always-allowed target win before the dirty check. The dirty
     * target then depends only on the flag. Any other target needs a link from the current page
     * or, failing that, from some snapshot; the snapshot scan is skipped when the current page
     * already links.
     */
    boolean canTurnTo(int targetPage, int oldTurnPage, StepCounter guard) {
        if (targetPage == 1 || targetPage == alwaysAllowedTarget()) {
            return true;
        }
        if (targetPage == dirtyTarget()) {
            return dirty;
        }
        return pageLinksTo(pages, pageIndex, targetPage, oldTurnPage, guard)
                || ((Set<PageSnapshot>) history).stream().anyMatch(snapshot ->
                        pageLinksTo(snapshot.targets(), snapshot.page(), targetPage, oldTurnPage, guard));
    }

    /**
     * An index outside the list yields false before anything is charged. Otherwise the guard pays
     * one step per stored target.
     */
    private static boolean pageLinksTo(List pagesToCheck, int pageToCheck, int targetPage, int oldTurnPage, StepCounter guard) {
        if (pageToCheck < 0 || pageToCheck >= pagesToCheck.size()) {
            return false;
        }
        int pageGuardSize = ((Set) pagesToCheck.get(pageToCheck)).size();
        if (guard != null) {
            guard.addSteps(pageGuardSize);
        }
        // Each stored target is lowered by one and dropped if it equals oldTurnPage. The rest
        // match when the offset plus it equals targetPage; a stored 4 becomes 3 and is ignored
        // when oldTurnPage is 3.
        return ((Set<Integer>) pagesToCheck.get(pageToCheck)).stream()
                .mapToInt(value -> value - 1)
                .anyMatch(target -> target != oldTurnPage && pageTargetOffset() + target == targetPage);
    }

    /**
     * A written book merges the targets of each page's raw and filtered text into one set. A
     * writable book yields an empty set for each of its pages, and an item with neither component
     * yields no pages.
     */
    private static List readPages(Actor book, StepCounter guard) {
        var written = book.getComponent(ComponentTypes.WRITTEN_BOOK_CONTENT);
        if (written.isPresent()) {
            var collected = new ArrayList();
            for (var page : (List<Filterable>) (List) written.get().getPages()) {
                var targets = new HashSet();
                collectPageTargets((Component) page.getRaw(), targets, guard);
                if (page.getFiltered() != null) {
                    collectPageTargets((Component) page.getFiltered(), targets, guard);
                }
                collected.add(Set.copyOf(targets));
            }
            return List.copyOf(collected);
        }
        return book.getComponent(ComponentTypes.WRITABLE_BOOK_CONTENT)
                .map(content -> {
                    int pageCount = content.getPages().size();
                    return (List) Collections.nCopies(pageCount, Set.of());
                })
                .orElse(List.of());
    }

    /**
     * Depth-first walk charging one guard step per visited component. Only CHANGE_PAGE clicks with
     * an integer payload add a target; translatable arguments and children are searched too.
     */
    private static void collectPageTargets(Component component, Set targets, StepCounter guard) {
        int targetedGuardSteps = 1;
        if (guard != null) {
            guard.addSteps(targetedGuardSteps);
        }
        var click = component.clickEvent();
        if (click != null && click.action() == ClickEvent.Action.CHANGE_PAGE
                && click.payload() instanceof ClickEvent.Payload.Int page) {
            targets.add(page.integer());
        }
        if (component instanceof TranslatableComponent translatable) {
            for (var argument : translatable.arguments()) {
                collectPageTargets(argument.asComponent(), targets, guard);
            }
        }
        for (var child : component.children()) {
            collectPageTargets(child, targets, guard);
        }
    }

    // The following values are resolved once through ConstantBootstrap and cached per cell.
    private static int alwaysAllowedTarget() {
        // Cell 1 is filled at most once. A losing racer in keep gets the stored entry, and a
        // cached error is rethrown on every later call.
        LinkedValue linked = LinkedValue.cells.get(1);
        if (linked == null) {
            try {
                linked = LinkedValue.keep(1,
                        LinkedValue.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class, -8204131162511477450L,
                        -1563965379), null);
            } catch (LinkageError error) {
                linked = LinkedValue.keep(1, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int dirtyTarget() {
        LinkedValue linked = LinkedValue.cells.get(2);
        if (linked == null) {
            try {
                linked = LinkedValue.keep(2,
                        LinkedValue.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class, 7128644399488640877L,
                        1476423589), null);
            } catch (LinkageError error) {
                linked = LinkedValue.keep(2, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int pageTargetOffset() {
        LinkedValue linked = LinkedValue.cells.get(3);
        if (linked == null) {
            try {
                linked = LinkedValue.keep(3,
                        LinkedValue.constant(bootstrapHandle(), MethodHandles.lookup(), "d", int.class, 1367359270415366046L,
                        -1308612628), null);
            } catch (LinkageError error) {
                linked = LinkedValue.keep(3, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Cell 0 caches the bootstrap handle that the three constant getters pass to
     * LinkedValue.constant. A reflective lookup failure is turned into a matching LinkageError
     * before being cached.
     */
    private static MethodHandle bootstrapHandle() {
        LinkedValue linked = LinkedValue.cells.get(0);
        if (linked == null) {
            try {
                linked = LinkedValue.keep(0, MethodHandles.lookup().findStatic(ConstantBootstrap.class, "a", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = LinkedValue.keep(0, null, LinkedValue.failure(error));
            } catch (LinkageError error) {
                linked = LinkedValue.keep(0, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // The order must match the argument list given to constant: lookup, name, type, then the
        // long and int values.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Holds exactly one outcome, a value or the error to rethrow, so a failed resolution is not
     * retried.
     */
    private static final class LinkedValue {
        /**
         * Cell 0 holds the bootstrap handle and cells 1 to 3 hold the three int targets.
         */
        static final AtomicReferenceArray<LinkedValue> cells = new AtomicReferenceArray<>(4);
        final Object value;
        final LinkageError error;

        LinkedValue(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static LinkedValue keep(int cell, Object value, LinkageError error) {
            // compareAndSet from null lets the first writer win; reading the cell back returns
            // that winner, even when it is another thread's.
            cells.compareAndSet(cell, null, new LinkedValue(value, error));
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
                // Rejects handles that cannot accept a Lookup as their first parameter before any
                // call is made.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // arguments[2] is the requested type; the identity handle converts the bootstrap
                // result to it, unboxing to int here.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * A LinkageError cause is reused as is. Otherwise the exception kind picks the matching
         * error, defaulting to IncompatibleClassChangeError, with the original or its cause
         * attached.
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

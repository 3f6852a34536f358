/*
 * Remembers the key of the last check, made of a slot number, two boxes and a list, together with
 * a list of items. matches compares a new key against the saved one, store replaces the key and
 * items together and returns the items, and getItems reads them back. The starting slot comes from
 * linkedInt0. linkedInt0 calls ConstantDecoder.a through a method handle and caches the int, or
 * the LinkageError, in a nested cell array. Later calls and later instances reuse that cached
 * result.
 */
package app.epsilon;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * ═══════════════════════════════════════════════════════════════════════════
 * VALIDATION STATE - CACHE
 * ═══════════════════════════════════════════════════════════════════════════
 * 
 * Хранит последний ключ проверки (slot, боксы, список) и связанный с ним список.
 * 
 * ═══════════════════════════════════════════════════════════════════════════
 */
final class ValidationState {
    
    // ══════════════════════════════════════════════════════════════════════════
    // STATE
    // ══════════════════════════════════════════════════════════════════════════
    
    private int expectedSlot;
    private BoundingBox expectedAxisBox;
    private BoundingBox2 expectedBounds;
    private List expectedList;
    /**
     * Items tied to the saved key; null until store runs.
     */
    private List items;
    
    // ══════════════════════════════════════════════════════════════════════════
    // CONSTRUCTOR
    // ══════════════════════════════════════════════════════════════════════════
    
    ValidationState() {
        // A new state starts with this slot value from linkedInt0 and null boxes and lists. Until
        // store runs, matches depends on how BoundingBox.equals treats null.
        this.expectedSlot = linkedInt0();
    }
    
    // ══════════════════════════════════════════════════════════════════════════
    // PUBLIC API
    // ══════════════════════════════════════════════════════════════════════════
    
    boolean matches(
        int slot,
        BoundingBox axisBox,
        BoundingBox2 bounds,
        List list,
        StepCounter counter
    ) {
        // Slot and box comparisons run first, so the list is sized and compared only when they all
        // match; a null axisBox or bounds reaching its equals call throws NullPointerException.
        if (slot != expectedSlot) return false;
        if (!axisBox.equals(expectedAxisBox)) return false;
        if (!bounds.equals(expectedBounds)) return false;
        
        // Записываем стоимость проверки
        if (counter != null) {
            // The charge is made before the list comparison and whatever its outcome; a 5-element
            // list adds 5 steps even if the lists then differ.
            counter.addSteps(list.size());
        }
        
        // List.equals compares elements in order, so the same entries in another order do not
        // match.
        return list.equals(expectedList);
    }
    
    // Returns items
    List store(
        int slot,
        BoundingBox axisBox,
        BoundingBox2 bounds,
        List list,
        List items
    ) {
        // All five fields are replaced together, so the next matches compares against exactly this
        // key.
        this.expectedSlot = slot;
        this.expectedAxisBox = axisBox;
        this.expectedBounds = bounds;
        this.expectedList = list;
        this.items = items;
        
        return items;
    }
    
    /**
     * Items from the last store, or null if store has never run.
     */
    List getItems() {
        return items;
    }

    /**
     * Called by every constructor; the first call computes the int and later calls reuse it, so a
     * cached LinkageError is rethrown each time a ValidationState is created.
     */
    private static int linkedInt0() {
        LinkageCell linked = LinkageCell.cells.get(0);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(0,
                        LinkageCell.constant(linkedHandle0(), MethodHandles.lookup(), "a", int.class, 4306987684253790088L,
                        1146537759), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(0, null, error);
            }
        }
        return (int) linked.get();
    }

    private static MethodHandle linkedHandle0() {
        LinkageCell linked = LinkageCell.cells.get(1);
        if (linked == null) {
            try {
                // The handle is looked up once and kept in slot 1, and a reflective failure is
                // converted to a LinkageError before caching.
                linked = LinkageCell.keep(1, MethodHandles.lookup().findStatic(ConstantDecoder.class, "a", linkedType0()), null);
            } catch (ReflectiveOperationException error) {
                linked = LinkageCell.keep(1, null, LinkageCell.failure(error));
            } catch (LinkageError error) {
                linked = LinkageCell.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType linkedType0() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, Class.class, long.class, int.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static final class LinkageCell {
        static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(6);
        final Object value;
        final LinkageError error;
        LinkageCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static LinkageCell keep(int cell, Object value, LinkageError error) {
            // Only the first cell stored in a slot is kept; a caller that loses the race returns
            // the winner's cell.
            cells.compareAndSet(cell, null, new LinkageCell(value, error));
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
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // The identity handle for arguments[2], here int.class, unboxes the Object result;
                // a result that cannot be unboxed ends as BootstrapMethodError.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Maps IllegalAccessException, NoSuchMethodException and NoSuchFieldException to their
         * Error counterparts and anything else to IncompatibleClassChangeError, unless the cause
         * is already a LinkageError.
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

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}

package app.epsilon;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;

import lombok.Generated;

/**
 * Mutable slot tracking: slot names, entries, active slots.
 */
final class SlotState implements Cloneable {
    private Map<Integer, String> slotNames = Map.of();
    private Map<Integer, Reach> slotEntries = Map.of();
    private Set<Integer> activeSlots = Set.of();
    private int flags;
    private int mask;
    private int selectedSlot = initialSelectedSlot();

    private static final int MAX_SLOTS = maxSlots();
    private static final int DEFAULT_SLOT = defaultSlot();
    private static final int NO_SLOT = noSlot();

    void applyDelta(SlotStateDelta delta, StepCounter stats) {
        int deltaCount = delta.dirty() ? 0 : (slotNames.size() + slotEntries.size() + activeSlots.size());
        int newCount = delta.current().size() + delta.previous().size() + delta.changed().size();
        if (stats != null) stats.addAh(deltaCount + newCount);

        Map<Integer, String> names = delta.dirty() ? new java.util.HashMap<>() : new java.util.HashMap<>(slotNames);
        names.putAll(delta.current());
        slotNames = Map.copyOf(names);

        Map<Integer, Reach> entries = delta.dirty() ? new java.util.HashMap<>() : new java.util.HashMap<>(slotEntries);
        entries.putAll(delta.previous());
        slotEntries = Map.copyOf(entries);

        Set<Integer> active = delta.dirty() ? new java.util.HashSet<>() : new java.util.HashSet<>(activeSlots);
        active.addAll(delta.changed());
        activeSlots = Set.copyOf(active);
    }

    void applyRemoval(ItemList removal, StepCounter stats) {
        int deltaCount = slotNames.size() + slotEntries.size() + activeSlots.size() + removalWeight() * removal.items().size();
        if (stats != null) stats.addAh(deltaCount);

        var names = new java.util.HashMap<>(slotNames);
        removal.items().forEach(names::remove);
        slotNames = Map.copyOf(names);

        var entries = new java.util.HashMap<>(slotEntries);
        removal.items().forEach(entries::remove);
        slotEntries = Map.copyOf(entries);

        var active = new java.util.HashSet<>(activeSlots);
        removal.items().forEach(active::remove);
        activeSlots = Set.copyOf(active);
    }

    boolean matchesSlot(int slot, MenuKind filter) {
        if (filter.index() < 0 || (mask >> slotBitStride() * filter.index() & 1) == 0) return false;
        Reach entry = slotEntries.get(slot);
        if (slot != selectedSlot && !filter.matches(slotNames.get(slot))) return false;
        return !(slot != selectedSlot && entry != null && !entry.canReach(filter));
    }

    void setSelectedSlot(int slot) {
        selectedSlot = slot;
    }

    void resetSelectedSlot() {
        selectedSlot = resetValue();
    }

    void updateMask() {
        mask = flags & updateMaskBits();
    }

    boolean matchesActiveName(int slot, MenuKind filter) {
        if (!activeSlots.contains(slot)) return false;
        return !(!MenuKind.DEFAULT.matches(slotNames.get(slot)) && !filter.matches(slotNames.get(slot)));
    }

    void removeActiveSlot(int slot, StepCounter stats) {
        if (stats != null) stats.addAh(activeSlots.size());
        Set<Integer> active = new java.util.HashSet<>(activeSlots);
        active.remove(slot);
        activeSlots = Set.copyOf(active);
    }

    void setFlags(int flags) {
        this.flags = flags;
        this.mask |= (flags & flagsMaskBits());
    }

    boolean matchesBinding(FlagTriple2 binding, MenuKind filter) {
        if (binding.visible() != ((flags >> slotBitStride() * binding.count() + 1 & 1) != 0)
                && binding.enabled() != ((flags >> enabledBitStride() * binding.count() & 1) != 0)) return false;
        if (binding.count() != filter.index()) return false;
        return !isFlagMismatch(binding) || (mask >> valueBitStride() * binding.count() & 1) != 0;
    }

    void applyBinding(FlagTriple2 binding) {
        flags = binding.enabled()
            ? flags | (1 << bindingBitStride() * binding.count())
            : flags & ((1 << bindingBitStride() * binding.count()) ^ invertBits());
        flags = binding.visible()
            ? flags | (1 << valueBitStride() * binding.count() + 1)
            : flags & ((1 << valueBitStride() * binding.count() + 1) ^ invertBits());

        mask = binding.enabled()
            ? mask | (1 << bindingBitStride() * binding.count())
            : mask & ((1 << bindingBitStride() * binding.count()) ^ resetValue());
    }

    boolean isFlagMismatch(FlagTriple2 binding) {
        return binding.visible() != ((flags >> valueBitStride() * binding.count() + 1 & 1) != 0);
    }

    SlotState copy() {
        try {
            return (SlotState) super.clone();
        } catch (CloneNotSupportedException e) { throw new AssertionError(e); }
    }

    @Override @Generated public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof SlotState other)) return false;
        if (flags != other.flags) return false;
        if (mask != other.mask) return false;
        if (selectedSlot != other.selectedSlot) return false;
        if (slotNames == null ? other.slotNames != null : !slotNames.equals(other.slotNames)) return false;
        if (slotEntries == null ? other.slotEntries != null : !slotEntries.equals(other.slotEntries)) return false;
        return activeSlots == null ? other.activeSlots == null : activeSlots.equals(other.activeSlots);
    }

    @Override @Generated public int hashCode() {
        int result = 1 * flagsHashPrime() + flags;
        result = result * maskHashPrime() + mask;
        result = result * selectedSlotHashPrime() + selectedSlot;
        result = result * hashPrime() + (slotNames == null ? nullHash() : slotNames.hashCode());
        result = result * hashPrime() + (slotEntries == null ? nullEntriesHash() : slotEntries.hashCode());
        result = result * hashPrime() + (activeSlots == null ? nullHash() : activeSlots.hashCode());
        return result;
    }

    private static int maxSlots() {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, 4874443885608658419L,
                        1440021446), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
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

    private static int defaultSlot() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class, -1544664962996026638L,
                        1071142339), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int noSlot() {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class, 6140237348361166114L,
                        -1818166646), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int initialSelectedSlot() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, 6045361964016385203L,
                        -1077152504), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int removalWeight() {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class, -212772250933479176L,
                        1363265324), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int slotBitStride() {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, -1327732751287430302L,
                        -1473022896), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(9, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int resetValue() {
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.keep(10,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "d", int.class, -3316251798156324955L,
                        -1839561791), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(10, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int updateMaskBits() {
        Linkage linked = Linkage.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage.keep(11,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, -926194289800139130L,
                        -1097311448), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(11, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int flagsMaskBits() {
        Linkage linked = Linkage.cells.get(12);
        if (linked == null) {
            try {
                linked = Linkage.keep(12,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "d", int.class, -4661540167434774401L,
                        -544058352), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(12, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int enabledBitStride() {
        Linkage linked = Linkage.cells.get(13);
        if (linked == null) {
            try {
                linked = Linkage.keep(13,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class, -5465627138412076011L,
                        1205007471), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(13, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int valueBitStride() {
        Linkage linked = Linkage.cells.get(14);
        if (linked == null) {
            try {
                linked = Linkage.keep(14,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class, -2224231814442919121L,
                        -1995474749), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(14, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int bindingBitStride() {
        Linkage linked = Linkage.cells.get(15);
        if (linked == null) {
            try {
                linked = Linkage.keep(15,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "d", int.class, -6469608303833795012L,
                        -1887446890), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(15, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int invertBits() {
        Linkage linked = Linkage.cells.get(16);
        if (linked == null) {
            try {
                linked = Linkage.keep(16,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class, -9044851353398741041L,
                        1166356950), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(16, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int hashPrime() {
        Linkage linked = Linkage.cells.get(17);
        if (linked == null) {
            try {
                linked = Linkage.keep(17,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "c", int.class, 8923937341578786439L,
                        754446468), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(17, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int flagsHashPrime() {
        Linkage linked = Linkage.cells.get(18);
        if (linked == null) {
            try {
                linked = Linkage.keep(18,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "d", int.class, 6687794620763337889L,
                        -1459343413), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(18, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int maskHashPrime() {
        Linkage linked = Linkage.cells.get(19);
        if (linked == null) {
            try {
                linked = Linkage.keep(19,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "a", int.class, -1935003364614840168L,
                        -211356614), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(19, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int selectedSlotHashPrime() {
        Linkage linked = Linkage.cells.get(20);
        if (linked == null) {
            try {
                linked = Linkage.keep(20,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class, 7403379385754701644L,
                        1081056454), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(20, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int nullHash() {
        Linkage linked = Linkage.cells.get(21);
        if (linked == null) {
            try {
                linked = Linkage.keep(21,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "b", int.class, -3045647378467389355L,
                        43859490), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(21, null, error);
            }
        }
        return (int) linked.get();
    }

    private static int nullEntriesHash() {
        Linkage linked = Linkage.cells.get(22);
        if (linked == null) {
            try {
                linked = Linkage.keep(22,
                        Linkage.constant(bootstrapHandle(), MethodHandles.lookup(), "d", int.class, -3393319145374429900L,
                        430202632), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(22, null, error);
            }
        }
        return (int) linked.get();
    }

    /**
     * Lazily links each bootstrapped constant once and caches the value or the linkage failure.
     */
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(23);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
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
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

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

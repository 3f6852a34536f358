/*
 * Builds immutable slot-id tables by walking a registry once. The tables are: slots with a stable
 * UUID, lookups between slot and UUID in both directions, occupied slots, slots whose leaf has a
 * ContainerKind, and optionally the slots whose leaf value passes a predicate. matches tells
 * whether the index was built from the same entries map, active flag, slot and UUID, so a caller
 * can decide to reuse it. without derives a copy that lacks one slot, and filter fills the
 * predicate list on demand.
 */
package app.epsilon;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Predicate;

public final class InventoryIndex {
    private final Map<?, ?> sourceMap;
    private final boolean active;
    private final int slot;
    private final UUID slotUuid;

    private final List<Integer> allSlots;
    private final Map<Integer, UUID> slotToUuid;
    private final Map<UUID, Integer> uuidToSlot;
    private final List<Integer> occupiedSlots;
    private final List<Integer> typedSlots;
    /**
     * Null until a predicate has been applied, either in the constructor or by filter. This is the
     * only field that is not final.
     */
    private List<Integer> matchingSlots;

    InventoryIndex(Attackers attackers, int slot, UUID slotUuid, Predicate matcher) {
        this.sourceMap = attackers.getEntries();
        this.active = attackers.hasActive();
        this.slot = slot;
        this.slotUuid = slotUuid;

        List<Integer> all = new ArrayList<>();
        Map<Integer, UUID> s2u = new HashMap<>();
        Map<UUID, Integer> u2s = new HashMap<>();
        List<Integer> occ = new ArrayList<>();
        List<Integer> typed = new ArrayList<>();
        List<Integer> matching = matcher == null ? null : new ArrayList<>();

        for (Integer k : attackers.scoreboardRegistry) {
            int id = k;
            // A slot counts as the active one only when the source reports an active entry and its
            // id equals the given slot.
            boolean isActive = this.active && id == this.slot;
            TrackedPlayer rawHit = attackers.trackedEntities.get(id);
            PathElement leaf = attackers.getItem(id);

            if (isActive || rawHit != null) {
                occ.add(id);
            }
            // Only LeafElement entries are checked against the kind and the predicate, so other
            // element types never appear in typedSlots or matchingSlots.
            if (leaf instanceof LeafElement leafElement) {
                if (leafElement.kind instanceof ContainerKind) {
                    typed.add(id);
                }
                if (matching != null && matcher.test(leafElement.value)) {
                    matching.add(id);
                }
            }

            // The first slot seen for a UUID wins; later duplicates are skipped.
            UUID stableId = isActive ? slotUuid : (rawHit != null ? rawHit.uuid : (leaf == null ? null : leaf.getUuid()));
            // A slot with no UUID is left out of allSlots and both maps, but it can still be in
            // occupied or typed. If slots 3 and 8 share one UUID and 3 comes first, 8 is dropped
            // from these tables.
            if (stableId != null && u2s.putIfAbsent(stableId, id) == null) {
                s2u.put(id, stableId);
                all.add(id);
            }
        }

        this.allSlots = List.copyOf(all);
        this.slotToUuid = Map.copyOf(s2u);
        this.uuidToSlot = Map.copyOf(u2s);
        this.occupiedSlots = List.copyOf(occ);
        this.typedSlots = List.copyOf(typed);
        this.matchingSlots = matching == null ? null : List.copyOf(matching);
    }

    private InventoryIndex(InventoryIndex original, int removedSlot, UUID removedUuid) {
        this.sourceMap = original.sourceMap;
        this.active = original.active;
        this.slot = original.slot;
        this.slotUuid = original.slotUuid;
        // Every table loses removedSlot, and the predicate list stays null if it was null.
        this.allSlots = copyWithout(original.allSlots, removedSlot);
        Map<Integer, UUID> m1 = new HashMap<>(original.slotToUuid);
        Map<UUID, Integer> m2 = new HashMap<>(original.uuidToSlot);
        m1.remove(removedSlot);
        // The two map removals run separately, and nothing checks that removedUuid maps to
        // removedSlot.
        m2.remove(removedUuid);
        this.slotToUuid = Map.copyOf(m1);
        this.uuidToSlot = Map.copyOf(m2);
        this.occupiedSlots = copyWithout(original.occupiedSlots, removedSlot);
        this.typedSlots = copyWithout(original.typedSlots, removedSlot);
        this.matchingSlots = original.matchingSlots == null ? null : copyWithout(original.matchingSlots, removedSlot);
    }

    public static InventoryIndex create(Attackers attackers, int slot, UUID slotUuid) {
        return new InventoryIndex(attackers, slot, slotUuid, null);
    }

    boolean matches(Attackers attackers, int slot, UUID slotUuid) {
        // The entries map is compared by identity, so a different map with equal contents does not
        // match.
        boolean same = sourceMap == attackers.getEntries()
                && active == attackers.hasActive()
                && this.slot == slot
                && Objects.equals(this.slotUuid, slotUuid);

        return same;
    }

    public InventoryIndex without(int removedSlot, UUID removedUuid) {
        return new InventoryIndex(this, removedSlot, removedUuid);
    }

    public boolean containsSlot(int key) {
        return this.slotToUuid.containsKey(key);
    }

    public Integer slotOf(UUID key) {
        return this.uuidToSlot.get(key);
    }

    public List<Integer> allSlots() {
        return this.allSlots;
    }

    public List<Integer> occupiedSlots() {
        return this.occupiedSlots;
    }

    public List<Integer> typedSlots() {
        return this.typedSlots;
    }

    // Computed lazily on first call and cached afterwards.
    public List<Integer> filter(Attackers attackers, StepCounter counter, Predicate pattern) {
        if (matchingSlots == null) {
            // The iteration cost is charged once, at the registry size, and only when the list is
            // actually computed.
            if (counter != null) counter.addIterationCost(attackers.scoreboardRegistry.size());
            List<Integer> result = new ArrayList<>();
            for (Integer k : attackers.scoreboardRegistry) {
                int id = k;
                Predicate p = pattern;
                PathElement hit = attackers.getItem(id);
                boolean pass = hit instanceof LeafElement le && p.test(le.value);
                if (pass) {
                    result.add(id);
                }
            }
            // After this point, any later pattern or source passed in is ignored and the cached
            // list is returned.
            this.matchingSlots = List.copyOf(result);
        }
        return this.matchingSlots;
    }

    public int size() {
        // A slot is counted once for each table it appears in, so a slot in all, occupied and
        // typed adds 3.
        int n = allSlots.size() + occupiedSlots.size() + typedSlots.size();
        return n + (matchingSlots == null ? 0 : matchingSlots.size());
    }

    private static List<Integer> copyWithout(List<Integer> source, int removedSlot) {
        List<Integer> copy = new ArrayList<>(source);
        // Boxing to Integer makes this a removal by value, not by position, and it removes only
        // the first occurrence.
        copy.remove(Integer.valueOf(removedSlot));
        return List.copyOf(copy);
    }

}

package app.epsilon;

import com.github.retrooper.packetevents.protocol.item.enchantment.type.EnchantmentType;
import com.github.retrooper.packetevents.protocol.item.type.ItemType;
import com.github.retrooper.packetevents.protocol.mapper.MappedEntitySet;
import com.github.retrooper.packetevents.protocol.player.GameMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * One player's session as the inventory and anvil logic sees it: who the player is, the game
 * mode, the experience levels, the inventory, the items the player dropped, and the tags the
 * server sent. Work done for the player is charged to its step counters.
 */
public final class PlayerContext implements PermissionChecker {
    /** Main inventory 0-35, armour 36-39, off hand 40. */
    static final int INVENTORY_SIZE = 41;

    private final Identity identity;
    private final StepCounter stats = new StepCounter();
    private final Actor[] inventory = new Actor[INVENTORY_SIZE];
    private final List<Actor> dropped = new ArrayList<>();
    /** Tag entries by registry, then by tag name. */
    private final Map<String, Map<String, Set<String>>> tags = new HashMap<>();
    GameMode gameMode = GameMode.SURVIVAL;
    public int levels;
    boolean dead;
    private String renameText;

    public PlayerContext(Identity identity) {
        this.identity = identity;
        Arrays.fill(inventory, Actor.EMPTY);
    }

    StepCounter getStats() {
        return stats;
    }

    void trackWork(int amount) {
        stats.addU(amount);
    }

    boolean isCreative() {
        return gameMode == GameMode.CREATIVE;
    }

    /**
     * A dead player drops nothing more.
     */
    boolean canContinue() {
        return !dead;
    }

    Actor getInventoryStack(int slot) {
        return inventory[slot];
    }

    void setInventoryStack(int slot, Actor stack) {
        inventory[slot] = stack;
    }

    /**
     * Puts as much of the stack as fits into the main inventory, onto like stacks first and then
     * into empty slots; what does not fit stays in the stack.
     */
    void addToInventory(Actor stack) {
        for (int pass = 0; pass < 2 && !stack.isEmpty(); pass++) {
            for (int slot = 0; slot < 36 && !stack.isEmpty(); slot++) {
                Actor there = inventory[slot];
                if (pass == 0 && !there.isEmpty() && there.canMerge(stack)) {
                    int moved = Math.min(stack.getCount(), there.getMaxStackSize() - there.getCount());
                    if (moved > 0) {
                        there.grow(moved);
                        stack.shrink(moved);
                    }
                } else if (pass == 1 && there.isEmpty()) {
                    inventory[slot] = stack.split(stack.getMaxStackSize());
                }
            }
        }
    }

    /**
     * The player drops the stack; an empty stack drops nothing.
     */
    void setCursor(Actor stack) {
        if (!stack.isEmpty()) {
            dropped.add(stack);
        }
    }

    /**
     * Replaces the tags of one registry, as a tag update from the server does.
     */
    void updateTags(String registry, Map<String, ? extends Collection<String>> registryTags) {
        Map<String, Set<String>> copy = new HashMap<>();
        registryTags.forEach((tag, entries) -> copy.put(tag, Set.copyOf(entries)));
        tags.put(registry, copy);
    }

    /**
     * The entries of a tag in any registry; empty when the server sent no such tag.
     */
    Collection<String> lookupTag(String tag) {
        Set<String> entries = new HashSet<>();
        for (Map<String, Set<String>> registryTags : tags.values()) {
            entries.addAll(registryTags.getOrDefault(tag, Set.of()));
        }
        return entries;
    }

    boolean isAllowed(String registry, String tag, String entry) {
        return tags.getOrDefault(registry, Map.of()).getOrDefault(tag, Set.of()).contains(entry);
    }

    @Override
    public boolean check(String registry, String tag, String entry) {
        return isAllowed(registry, tag, entry);
    }

    /**
     * Whether the item is in the set: a listed entry, or an entry of the named tag of the given
     * registry.
     */
    boolean matchesItems(String registry, MappedEntitySet<ItemType> items, ItemType type) {
        if (items.getTagKey() != null) {
            return isAllowed(registry, items.getTagKey().toString(), type.getName().toString());
        }
        return items.getEntities() != null && items.getEntities().contains(type);
    }

    /**
     * Whether the second enchantment is in the first one's exclusive set.
     */
    boolean isExclusive(EnchantmentType first, EnchantmentType second, Actor item) {
        return first.getDefinition() != null && first.getDefinition().getExclusiveSet().contains(second.getName());
    }

    /**
     * The plan the anvil goes with when several are possible: the cheapest, the first of equally
     * cheap ones.
     */
    Object selectPlan(EnchantSnapshot request, List<Snapshot3> allowed) {
        Snapshot3 best = null;
        for (Snapshot3 plan : allowed) {
            if (best == null || plan.revision() < best.revision()) {
                best = plan;
            }
        }
        return best;
    }

    /**
     * The name the anvil's text field shows for a custom name: the name itself.
     */
    String resolveName(String customName) {
        return customName;
    }

    /**
     * The name the client shows for an item without a custom name is its own translation, which
     * the server does not know: null.
     */
    String defaultName(Actor item) {
        return null;
    }

    boolean hasName(Actor item, String name) {
        return item.customName().map(name::equals).orElse(false);
    }

    /**
     * Notes the rename text the client was told.
     */
    void sendRename(String name) {
        renameText = Objects.requireNonNull(name);
    }
}

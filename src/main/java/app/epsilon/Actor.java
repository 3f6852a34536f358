package app.epsilon;

import com.github.retrooper.packetevents.protocol.component.ComponentType;
import com.github.retrooper.packetevents.protocol.component.ComponentTypes;
import com.github.retrooper.packetevents.protocol.item.type.ItemType;
import com.github.retrooper.packetevents.protocol.item.type.ItemTypes;
import com.github.retrooper.packetevents.protocol.player.ClientVersion;
import com.github.retrooper.packetevents.resources.ResourceLocation;
import com.github.retrooper.packetevents.util.mappings.IRegistry;
import com.github.retrooper.packetevents.util.mappings.IRegistryHolder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;

/**
 * An item stack as the client sees it: an item type, a count, a damage value, its data
 * components and, for a bundle, the group of stacks inside it. EMPTY is the one shared empty
 * stack; it is never changed. Counts and damage change in place, so callers copy a stack before
 * they keep it.
 */
public final class Actor {
    public static final Actor EMPTY = new Actor(ItemTypes.AIR, 0);
    public static final Actor NONE = EMPTY;
    public static final Actor DEFAULT = EMPTY;

    /** Stack size of an item that sets none and takes no damage. */
    private static final int DEFAULT_STACK_SIZE = 64;
    private static final ResourceLocation ITEM_REGISTRY = ResourceLocation.minecraft("item");

    private final ItemType type;
    private final int maxStackSize;
    private final Map<ComponentType<?>, Object> components;
    private int count;
    private int damage;
    private final IdentityCache cache;
    /** The stacks inside a bundle, or null for any other item. */
    public ItemGroup itemGroup;

    private Actor(ItemType type, int count) {
        this(type, count, DEFAULT_STACK_SIZE, 0, new HashMap<>(), null, null);
    }

    private Actor(ItemType type, int count, int maxStackSize, int damage, Map<ComponentType<?>, Object> components,
            ItemGroup itemGroup, IdentityCache cache) {
        this.type = type;
        this.count = count;
        this.maxStackSize = maxStackSize;
        this.damage = damage;
        this.components = components;
        this.itemGroup = itemGroup;
        this.cache = cache;
    }

    /**
     * Reads a stack from a parsed node: the item type by its registry name, the count and the
     * stack size the node gives. A name that the registry (the game's items where the server sent none)
     * does not know reads as air.
     */
    public Actor(NbtData node, PlayerState state, IRegistryHolder registry) {
        this(resolveType(node.getType(), state, registry), node.getCount(), node.getCapacity(), 0, new HashMap<>(),
                null, null);
    }

    /**
     * A copy of the stack that remembers the cache it was made for.
     */
    public Actor(Actor source, IdentityCache cache) {
        this(source.type, source.count, source.maxStackSize, source.damage, new HashMap<>(source.components),
                source.itemGroup == null ? null : source.itemGroup.remap(cache), cache);
    }

    private static ItemType resolveType(String name, PlayerState state, IRegistryHolder registry) {
        if (name == null || name.isEmpty() || registry == null) {
            return ItemTypes.AIR;
        }
        ClientVersion version = state == null ? null : state.version();
        IRegistry<?> items = registry.getRegistry(ITEM_REGISTRY, version);
        // The items are no synchronized registry: without one from the server, the game's own.
        Object type = items == null ? ItemTypes.getByName(name) : items.getByName(new ResourceLocation(name));
        return type instanceof ItemType itemType ? itemType : ItemTypes.AIR;
    }

    public boolean isEmpty() {
        return this == EMPTY || type == ItemTypes.AIR || count <= 0;
    }

    public boolean isAir() {
        return type == ItemTypes.AIR;
    }

    public ItemType getType() {
        return type;
    }

    public ItemType itemType() {
        return type;
    }

    public ItemType type() {
        return type;
    }

    /**
     * A copy of this stack as another item, keeping count, damage and components.
     */
    public Actor withType(ItemType newType) {
        if (isEmpty()) {
            return EMPTY;
        }
        return new Actor(newType, count, maxStackSize, damage, new HashMap<>(components),
                itemGroup == null ? null : itemGroup.remap(null), cache);
    }

    public int getItemId() {
        return type.getId(null);
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    public int getAmount() {
        return getCount();
    }

    /**
     * Adds the items a click took off a slot for this stack (the cursor): its callers hand it the
     * count taken, bounded by the room left on the stack, not a new total.
     */
    public void setCount(int taken) {
        grow(taken);
    }

    public void grow(int amount) {
        if (this != EMPTY) {
            count += amount;
        }
    }

    public void shrink(int amount) {
        grow(-amount);
    }

    /**
     * Takes up to amount items off this stack into a new stack of the same item.
     */
    public Actor split(int amount) {
        int taken = Math.min(amount, getCount());
        Actor part = copyWithAmount(taken);
        shrink(taken);
        return part;
    }

    public Actor copy() {
        if (isEmpty()) {
            return EMPTY;
        }
        return new Actor(type, count, maxStackSize, damage, new HashMap<>(components),
                itemGroup == null ? null : itemGroup.remap(null), cache);
    }

    /**
     * A copy through the given cache, so that one stack is copied once per cache; a null cache
     * makes a plain copy.
     */
    public Actor copy(IdentityCache copier) {
        return copier == null ? copy() : copier.lookup(this);
    }

    public Actor copyWithAmount(int amount) {
        if (isEmpty() || amount <= 0) {
            return EMPTY;
        }
        Actor copy = copy();
        copy.count = amount;
        return copy;
    }

    public Actor withCount(int amount) {
        return copyWithAmount(amount);
    }

    public int getMaxStackSize() {
        return isDamageable() ? 1 : maxStackSize;
    }

    public int getMaxCount() {
        return getMaxStackSize();
    }

    public boolean isStackable() {
        return getMaxStackSize() > 1;
    }

    public int getMaxDamage() {
        return ((Integer) components.getOrDefault(ComponentTypes.MAX_DAMAGE, 0));
    }

    public boolean isDamageable() {
        return !isEmpty() && getMaxDamage() > 0;
    }

    public int getDamage() {
        return damage;
    }

    public void setDamage(int damage) {
        if (this != EMPTY) {
            this.damage = Math.max(0, damage);
        }
    }

    @SuppressWarnings("unchecked")
    public <T> Optional<T> getComponent(ComponentType<T> type) {
        return Optional.ofNullable((T) components.get(type));
    }

    /**
     * The value of the component, or null when the stack has none.
     */
    public Object componentValue(ComponentType<?> type) {
        return components.get(type);
    }

    public boolean hasComponent(ComponentType<?> type) {
        return components.containsKey(type);
    }

    public <T> void setComponent(ComponentType<T> type, T value) {
        if (this != EMPTY) {
            components.put(type, value);
        }
    }

    public void removeComponent(ComponentType<?> type) {
        if (this != EMPTY) {
            components.remove(type);
        }
    }

    /**
     * The plain text of the custom name, if the stack has one.
     */
    public Optional<String> customName() {
        return getComponent(ComponentTypes.CUSTOM_NAME).map(Actor::plainText);
    }

    private static String plainText(Component component) {
        StringBuilder text = new StringBuilder();
        if (component instanceof TextComponent textComponent) {
            text.append(textComponent.content());
        }
        for (Component child : component.children()) {
            text.append(plainText(child));
        }
        return text.toString();
    }

    /**
     * The data components, which decide with the type whether two stacks stack together.
     */
    public Map<ComponentType<?>, Object> properties() {
        return Map.copyOf(components);
    }

    /**
     * Same item with the same data, whatever the count: MenuSlot.fillFrom and the bundle's insert
     * merge the counts of the two stacks after this check.
     */
    public boolean isSameItem(Actor other) {
        return isSimilar(other);
    }

    /**
     * Same item, damage, components and contents: the two would stack together.
     */
    public boolean isSimilar(Actor other) {
        return type == other.type && damage == other.damage && components.equals(other.components)
                && Objects.equals(itemGroup, other.itemGroup);
    }

    public boolean canMerge(Actor other) {
        return isSimilar(other);
    }

    public boolean matches(Actor other) {
        return isSimilar(other);
    }

    /**
     * Similar and of the same count; two empty stacks are the same.
     */
    public boolean sameAs(Actor other) {
        if (isEmpty() || other.isEmpty()) {
            return isEmpty() && other.isEmpty();
        }
        return getCount() == other.getCount() && isSimilar(other);
    }

    /**
     * Replaces the stacks inside this bundle; the group's selection and weight are kept.
     */
    public void setItems(List<Actor> items) {
        itemGroup = itemGroup == null ? new ItemGroup(items, -1, Optional.empty())
                : new ItemGroup(items, itemGroup.level(), itemGroup.hint());
    }

    /**
     * A hash of what the stack is, without its count.
     */
    public int computeStateHash() {
        int h = Hashing.hashOf(type);
        h = Hashing.mixHash(h, damage);
        h = Hashing.mixHash(h, components.hashCode());
        return Hashing.mixHash(h, Objects.hashCode(itemGroup));
    }

    @Override
    public boolean equals(Object o) {
        return o == this || o instanceof Actor other && sameAs(other);
    }

    @Override
    public int hashCode() {
        return isEmpty() ? 0 : Hashing.mixHash(computeStateHash(), count);
    }

    @Override
    public String toString() {
        return isEmpty() ? "empty" : count + " " + type;
    }
}

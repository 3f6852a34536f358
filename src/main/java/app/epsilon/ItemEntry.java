package app.epsilon;

import com.github.retrooper.packetevents.protocol.item.type.ItemType;

import java.util.Map;
import java.util.Set;

public record ItemEntry(
    ItemType type,
    int count,
    Map enchantments,
    Set flags
) {

    public ItemEntry(
        ItemType type, int count, Map enchantments, Set flags
    ) {
        // The copies are immutable. copyOf throws NullPointerException on a null collection, or on
        // null keys, values or elements.
        enchantments = Map.copyOf(enchantments);
        flags = Set.copyOf(flags);
        this.type = type;
        this.count = count;
        this.enchantments = enchantments;
        this.flags = flags;
    }

}

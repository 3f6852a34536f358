// Stand-in for the Bukkit server API: a stack of items. The stand-in server's stacks carry no
// meta, so they have no enchantments.
package org.bukkit.inventory;

import org.bukkit.enchantments.Enchantment;

public class ItemStack {
    public boolean hasItemMeta() {
        return false;
    }

    public boolean containsEnchantment(Enchantment enchantment) {
        return false;
    }
}

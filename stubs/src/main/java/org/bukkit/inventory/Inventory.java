// Stand-in for the Bukkit server API: an inventory (a menu's slots).
package org.bukkit.inventory;

public interface Inventory {
}

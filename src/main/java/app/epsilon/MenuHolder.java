/*
 * Sealed Bukkit InventoryHolder that only Lobby and Viewer may implement.
 */
package app.epsilon;

import org.bukkit.inventory.InventoryHolder;

sealed interface MenuHolder extends InventoryHolder permits Lobby, Viewer {
}

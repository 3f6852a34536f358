/*
 * Viewer is the other menu holder. It keeps an owner UUID, a display name, a slot number, a view
 * state that starts at PENDING, and an inventory that stays null until setInventory is called.
 */
package app.epsilon;

import java.util.UUID;

import org.bukkit.inventory.Inventory;

final class Viewer implements MenuHolder {
	private final UUID owner;
	private final String displayName;
	private final int slot;
	private ViewState state = ViewState.PENDING;
	private Inventory inventory;

	Viewer(UUID owner,  String displayName,  int slot)
	{
		this.owner = owner;
		this.displayName = displayName;
		this.slot = slot;
	}

	UUID getOwner()
	{
		return this.owner;
	}

	String name()
	{
		return this.displayName;
	}

	/**
	 * Returns the slot passed to the constructor; getRows returns the current ViewState.
	 */
	int getColumns()
	{
		return this.slot;
	}

	ViewState getRows()
	{
		return this.state;
	}

	void setState(ViewState state)
	{
		this.state = state;
	}

	void setInventory(Inventory inventory)
	{
		this.inventory = inventory;
	}

	@Override
	public Inventory getInventory()
	{
		return this.inventory;
	}
}

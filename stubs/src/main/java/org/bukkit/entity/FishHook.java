// Stand-in for the Bukkit server API: a fishing rod's hook.
package org.bukkit.entity;

public interface FishHook extends Entity {
    /** The entity the hook holds, or null. */
    Entity getHookedEntity();
}

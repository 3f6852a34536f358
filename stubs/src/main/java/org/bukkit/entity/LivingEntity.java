// Stand-in for the Bukkit server API: an entity that lives.
package org.bukkit.entity;

import org.bukkit.Sound;

public interface LivingEntity extends Entity {
    boolean isClimbing();

    /** The sound this entity makes when hurt, or null if it makes none. */
    Sound getHurtSound();
}

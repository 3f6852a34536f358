// Stand-in for the Bukkit server API: a player on the server.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.PlayerInventory;

public interface Player extends LivingEntity, CommandSender {
    PlayerInventory getInventory();

    boolean isSprinting();

    /** Shows particles to this player only. */
    void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY,
            double offsetZ, double extra);

    /** Plays a sound that this player only hears. */
    void playSound(Location location, Sound sound, SoundCategory category, float volume, float pitch);
}

// Stand-in for the Bukkit server API: a player of the stand-in server. It does not simulate the
// game: the player stands still at the spawn point, on the ground, with an empty hand. What the
// plug-in sends it (chat, sounds, particles) is printed by the server.
package org.bukkit;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.TranslatableComponent;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

final class StandInPlayer implements Player {
    private final StandInServer server;
    private final String name;
    private final UUID uniqueId;
    private final int entityId;
    private final Location location;
    private final ItemStack hand = new ItemStack();
    private final PlayerInventory inventory = () -> hand;

    StandInPlayer(StandInServer server, String name, UUID uniqueId, int entityId, Location location) {
        this.server = server;
        this.name = name;
        this.uniqueId = uniqueId;
        this.entityId = entityId;
        this.location = location;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return uniqueId;
    }

    @Override
    public int getEntityId() {
        return entityId;
    }

    /** A copy, as Bukkit's is: callers may move it. */
    @Override
    public Location getLocation() {
        return new Location(location.getWorld(), location.getX(), location.getY(), location.getZ());
    }

    @Override
    public double getHeight() {
        return 1.8;
    }

    @Override
    public boolean isOnGround() {
        return true;
    }

    @Override
    public boolean isInWater() {
        return false;
    }

    @Override
    public boolean isInsideVehicle() {
        return false;
    }

    @Override
    public float getFallDistance() {
        return 0;
    }

    @Override
    public boolean isSprinting() {
        return false;
    }

    @Override
    public boolean isClimbing() {
        return false;
    }

    @Override
    public Sound getHurtSound() {
        return Sound.ENTITY_PLAYER_HURT;
    }

    @Override
    public PlayerInventory getInventory() {
        return inventory;
    }

    /** The other online players inside the box around this one. */
    @Override
    public List<Entity> getNearbyEntities(double x, double y, double z) {
        List<Entity> nearby = new ArrayList<>();
        for (StandInPlayer other : server.getOnlinePlayers()) {
            if (other != this
                    && Math.abs(other.location.getX() - location.getX()) <= x
                    && Math.abs(other.location.getY() - location.getY()) <= y
                    && Math.abs(other.location.getZ() - location.getZ()) <= z) {
                nearby.add(other);
            }
        }
        return nearby;
    }

    @Override
    public List<Entity> getPassengers() {
        return List.of();
    }

    /** Every other online player sees this one. */
    @Override
    public Set<Player> getTrackedBy() {
        Set<Player> viewers = new HashSet<>(server.getOnlinePlayers());
        viewers.remove(this);
        return viewers;
    }

    @Override
    public void sendMessage(String message) {
        server.toPlayer(name, "chat \"" + message + "\"");
    }

    @Override
    public void sendMessage(Component message) {
        StringBuilder text = new StringBuilder();
        plain(message, text);
        sendMessage(text.toString());
    }

    private static void plain(Component component, StringBuilder text) {
        if (component instanceof TextComponent part) {
            text.append(part.content());
        } else if (component instanceof TranslatableComponent part) {
            text.append(part.key());
        }
        for (Component child : component.children()) {
            plain(child, text);
        }
    }

    @Override
    public void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY,
            double offsetZ, double extra) {
        server.toPlayer(name, "particle " + particle + " x" + count + " at " + location
                + " offset=(" + offsetX + ", " + offsetY + ", " + offsetZ + ") extra=" + extra);
    }

    @Override
    public void playSound(Location location, Sound sound, SoundCategory category, float volume, float pitch) {
        server.toPlayer(name, "sound " + sound + " " + category + " at " + location
                + " volume=" + volume + " pitch=" + pitch);
    }

    @Override
    public String toString() {
        return name;
    }
}

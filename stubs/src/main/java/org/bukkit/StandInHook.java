// Stand-in for the Bukkit server API: a fishing hook of the stand-in server, cast by a player. It
// lies at its owner's feet, holds the entity it caught, and every online player sees it.
package org.bukkit;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.bukkit.entity.Entity;
import org.bukkit.entity.FishHook;
import org.bukkit.entity.Player;

final class StandInHook implements FishHook {
    private final StandInServer server;
    private final int entityId;
    private final Location location;
    private final Entity hooked;

    StandInHook(StandInServer server, int entityId, Location location, Entity hooked) {
        this.server = server;
        this.entityId = entityId;
        this.location = location;
        this.hooked = hooked;
    }

    @Override
    public Entity getHookedEntity() {
        return hooked;
    }

    @Override
    public int getEntityId() {
        return entityId;
    }

    @Override
    public UUID getUniqueId() {
        return new UUID(0, entityId);
    }

    @Override
    public Location getLocation() {
        return new Location(location.getWorld(), location.getX(), location.getY(), location.getZ());
    }

    @Override
    public double getHeight() {
        return 0.25;
    }

    @Override
    public boolean isOnGround() {
        return false;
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
    public List<Entity> getNearbyEntities(double x, double y, double z) {
        return List.of();
    }

    @Override
    public List<Entity> getPassengers() {
        return List.of();
    }

    @Override
    public Set<Player> getTrackedBy() {
        return new HashSet<>(server.getOnlinePlayers());
    }
}

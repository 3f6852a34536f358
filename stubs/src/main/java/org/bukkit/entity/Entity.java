// Stand-in for the Bukkit server API: an entity in a world.
package org.bukkit.entity;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Location;

public interface Entity {
    int getEntityId();

    UUID getUniqueId();

    Location getLocation();

    double getHeight();

    boolean isOnGround();

    boolean isInWater();

    boolean isInsideVehicle();

    float getFallDistance();

    List<Entity> getNearbyEntities(double x, double y, double z);

    List<Entity> getPassengers();

    /** The players whose clients are sent this entity. */
    Set<Player> getTrackedBy();
}

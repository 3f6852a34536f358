// Stand-in for the Bukkit server API: a position in a world.
package org.bukkit;

public class Location {
    private final World world;
    private double x;
    private double y;
    private double z;

    public Location(World world, double x, double y, double z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public World getWorld() {
        return world;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    /** Moves this location by the offsets and returns it, as Bukkit's does. */
    public Location add(double x, double y, double z) {
        this.x += x;
        this.y += y;
        this.z += z;
        return this;
    }

    @Override
    public String toString() {
        return (world == null ? "" : world.getName()) + "(" + x + ", " + y + ", " + z + ")";
    }
}

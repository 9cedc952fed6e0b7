// Stand-in for Bukkit's Location: a mutable world position (no yaw/pitch).
package org.bukkit;

/**
 * Holds a world and a mutable position; its toString lacks Bukkit's field labels, yaw and pitch.
 */
public class Location {
    private final World world;
    private double x, y, z;

    public Location(World world, double x, double y, double z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public World getWorld() { return world; }
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public int getBlockX() { return (int) Math.floor(x); }
    public int getBlockY() { return (int) Math.floor(y); }
    public int getBlockZ() { return (int) Math.floor(z); }

    /** Paper's in-place move; returns this. */
    public Location set(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
        return this;
    }

    @Override
    public String toString() {
        return "Location{" + (world == null ? null : world.getName()) + ", " + x + ", " + y + ", " + z + "}";
    }
}

// Stand-in for WorldEdit's BukkitAdapter: turns Bukkit worlds and locations into small WorldGuard-side values.
package com.sk89q.worldedit.bukkit;

import org.bukkit.Location;
import org.bukkit.World;

public final class BukkitAdapter {
    /** An adapted world: just its name. */
    public record AdaptedWorld(String name) {}

    /** An adapted location: world name and block position, copied at adapt time. */
    public record AdaptedLocation(String world, int x, int y, int z) {}

    private BukkitAdapter() {}

    public static AdaptedWorld adapt(World world) {
        return new AdaptedWorld(world.getName());
    }

    public static AdaptedLocation adapt(Location location) {
        return new AdaptedLocation(location.getWorld().getName(),
                location.getBlockX(), location.getBlockY(), location.getBlockZ());
    }
}

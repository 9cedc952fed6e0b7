// Stand-in for the WorldGuard Bukkit plugin: wraps players and installs WorldGuard on a stand-in server.
package com.sk89q.worldguard.bukkit;

import com.sk89q.worldguard.LocalPlayer;
import com.sk89q.worldguard.WorldGuard;

import org.bukkit.Server;
import org.bukkit.entity.Player;

public final class WorldGuardPlugin {
    private static final WorldGuardPlugin INSTANCE = new WorldGuardPlugin();

    private WorldGuardPlugin() {}

    public static WorldGuardPlugin inst() { return INSTANCE; }

    public LocalPlayer wrapPlayer(Player player) { return new LocalPlayer(player); }

    /** Host: fresh WorldGuard state (no regions), enabled as "WorldGuard" on the server. */
    public static void install(Server server) {
        WorldGuard.getInstance().clearRegions();
        server.getPluginManager().setEnabled("WorldGuard", true);
    }
}

/*
 * Asks WorldGuard, through a region query, whether the player may place blocks at each planned
 * position, and counts the refusals. A player with session bypass for the world gets zero without
 * any query. Otherwise one query and one Location are shared across the loop.
 */
package io.github.cyreria.aiconstructor.build;

import com.sk89q.worldedit.bukkit.BukkitAdapter;
import com.sk89q.worldguard.LocalPlayer;
import com.sk89q.worldguard.WorldGuard;
import com.sk89q.worldguard.bukkit.WorldGuardPlugin;
import com.sk89q.worldguard.protection.flags.Flags;
import com.sk89q.worldguard.protection.regions.RegionQuery;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;

/**
 * WorldGuard bridge: counts placements denied by the block-place flag. Players with region
 * bypass in the world are never denied.
 */
final class WorldGuardHook implements ProtectionHook {

    @Override
    public int countDenied(Player player, World world, List<BuildManager.Placement> blocks) {
        LocalPlayer localPlayer = WorldGuardPlugin.inst().wrapPlayer(player);
        if (WorldGuard.getInstance().getPlatform().getSessionManager()
                .hasBypass(localPlayer, BukkitAdapter.adapt(world))) {
            return 0;
        }
        RegionQuery query = WorldGuard.getInstance().getPlatform().getRegionContainer().createQuery();
        int denied = 0;
        // Moves one mutable Location to each placement instead of creating one per block.
        Location location = new Location(world, 0, 0, 0);
        for (BuildManager.Placement p : blocks) {
            location.set(p.x(), p.y(), p.z());
            // Checks only the BLOCK_PLACE flag. Each denied position adds one, so the result runs
            // from 0 to blocks.size().
            if (!query.testBuild(BukkitAdapter.adapt(location), localPlayer, Flags.BLOCK_PLACE)) {
                denied++;
            }
        }
        return denied;
    }
}

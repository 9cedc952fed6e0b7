// Stand-in for WorldGuard's RegionQuery: build tests against the stand-in's denied regions.
package com.sk89q.worldguard.protection.regions;

import java.util.function.Predicate;

import com.sk89q.worldedit.bukkit.BukkitAdapter;
import com.sk89q.worldguard.LocalPlayer;
import com.sk89q.worldguard.protection.flags.StateFlag;

public final class RegionQuery {
    private final Predicate<BukkitAdapter.AdaptedLocation> denied;

    /** Created by WorldGuard's RegionContainer.createQuery(). */
    public RegionQuery(Predicate<BukkitAdapter.AdaptedLocation> denied) { this.denied = denied; }

    /** False inside any denied region of the location's world (every stand-in region denies all flags). */
    public boolean testBuild(BukkitAdapter.AdaptedLocation location, LocalPlayer player, StateFlag... flags) {
        return !denied.test(location);
    }
}

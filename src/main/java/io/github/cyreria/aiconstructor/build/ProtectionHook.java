package io.github.cyreria.aiconstructor.build;

import java.util.List;

import org.bukkit.World;
import org.bukkit.entity.Player;

/**
 * Optional bridge to a region-protection plugin. {@link #NONE} denies no placement.
 */
public interface ProtectionHook {
    /** Counts how many of the given positions the player may not place blocks at. */
    int countDenied(Player player, World world, List<BuildManager.Placement> blocks);

    /**
     * Always reports zero denials, so every placement is allowed.
     */
    ProtectionHook NONE = (player, world, blocks) -> 0;
}

/*
 * Drives BuildManager directly on a Host started from the shipped config. It covers the generation
 * limits (busy state, cooldown, refunds, permission-based daily limits), how a plan is turned and
 * offset to face the player, and how many finished builds undo keeps. The two helpers turn a
 * compact JSON parts list into a BuildPlan, and a pending placement into comparable "x y z block"
 * strings, so one assertion checks positions and block data together.
 */
package io.github.cyreria.aiconstructor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.google.gson.JsonParser;

import io.github.cyreria.aiconstructor.build.BuildManager;
import io.github.cyreria.aiconstructor.build.BuildPlan;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BuildManagerTest {

    @TempDir
    Path dir;

    /**
     * The parts text is spliced into the parts array. Gson's parseString accepts the
     * single-quoted, unquoted-key JSON the tests write.
     */
    private static BuildPlan plan(String parts) {
        return BuildPlan.rasterize(JsonParser.parseString("{name:'r',parts:[" + parts + "]}").getAsJsonObject(),
                48, Set.of());
    }

    /**
     * Each call creates a new pending build for the player. The result is a Set, so comparisons
     * ignore order and duplicates.
     */
    private static Set<String> placed(BuildManager builds, Player player, BuildPlan plan) {
        return builds.createPending(player, plan).pending().blocks.stream()
                .map(p -> p.x() + " " + p.y() + " " + p.z() + " " + p.data().getAsString())
                .collect(Collectors.toSet());
    }

    @Test
    void cooldownQuotaAndRefund() {
        Host host = Host.ready(dir, "limits.cooldown-seconds", 30);
        BuildManager builds = host.plugin.builds();
        Player player = host.player;
        UUID id = player.getUniqueId();
        builds.startGenerating(player);
        player.setPermission("aiconstructor.bypass.limits", true);
        // Even with the bypass permission, a player who is still generating is refused, so the
        // busy check comes before the limit bypass.
        assertEquals("busy-generating", builds.checkCanGenerate(player).key());
        player.unsetPermission("aiconstructor.bypass.limits");
        builds.finishGenerating(id);
        BuildManager.Denial cooldown = builds.checkCanGenerate(player);
        // The cooldown arguments are the placeholder name and a long (30L). List.equals would fail
        // if the value were an Integer.
        assertEquals(List.of("cooldown", "seconds", 30L), List.of(cooldown.key(), cooldown.args()[0], cooldown.args()[1]));
        builds.refundGeneration(id);
        // The second refund has to leave the count at 0 rather than -1, and it must not bring back
        // the cooldown.
        builds.refundGeneration(id);
        assertNull(builds.checkCanGenerate(player));
        assertEquals(0, builds.usedToday(id));

        // The default of 10 comes from the shipped config.
        assertEquals(10, builds.dailyLimit(player));
        player.setPermission("aiconstructor.limit.5", true);
        // A limit permission below the default does not lower it.
        assertEquals(10, builds.dailyLimit(player));
        player.setPermission("aiconstructor.limit.25", true);
        player.setPermission("aiconstructor.limit.40", false);
        player.setPermission("aiconstructor.limit.many", true);
        // Only granted numeric limit permissions count: limit.40 is set to false and "many" is not
        // a number, so 25 is the highest.
        assertEquals(25, builds.dailyLimit(player));
        // Without this, the check after the loop would report the cooldown instead of the quota.
        host.plugin.getConfig().set("limits.cooldown-seconds", 0);
        for (int i = 0; i < 25; i++) {
            builds.startGenerating(player);
            builds.finishGenerating(id);
        }
        BuildManager.Denial quota = builds.checkCanGenerate(player);
        // This time the value is an Integer 25, unlike the long in the cooldown denial.
        assertEquals(List.of("daily-limit", "limit", 25), List.of(quota.key(), quota.args()[0], quota.args()[1]));
    }

    @Test
    void theBuildTurnsToFaceWherePlayerLooks() {
        Host host = Host.ready(dir);
        BuildManager builds = host.plugin.builds();
        // A stair facing south at the origin, and stone two blocks further along z.
        BuildPlan plan = plan("{shape:'block',block:'oak_stairs[facing=south]',from:[0,0,0]},"
                + "{shape:'block',block:'stone',from:[0,0,2]}");
        // The player stands at (0.5, 64, 0.5), and the build starts three blocks in front. Facing
        // south, the origin lands at z=3 and the stone at z=5. Facing west, the same offsets run
        // along -x, and the stair's facing state turns with it.
        Map<BlockFace, Set<String>> expected = Map.of(
                BlockFace.SOUTH, Set.of("0 64 3 minecraft:oak_stairs[facing=south]", "0 64 5 minecraft:stone"),
                BlockFace.WEST, Set.of("-3 64 0 minecraft:oak_stairs[facing=west]", "-5 64 0 minecraft:stone"),
                BlockFace.NORTH, Set.of("0 64 -3 minecraft:oak_stairs[facing=north]", "0 64 -5 minecraft:stone"),
                BlockFace.EAST, Set.of("3 64 0 minecraft:oak_stairs[facing=east]", "5 64 0 minecraft:stone"));
        expected.forEach((facing, blocks) -> {
            host.player.setFacing(facing);
            assertEquals(blocks, placed(builds, host.player, plan), facing.name());
        });
        // Placing the plan four ways leaves the plan's own voxels unrotated.
        assertEquals("minecraft:oak_stairs[facing=south]", plan.voxels().get(BuildPlan.key(0, 0, 0)).getAsString());

        // A three-high fill starting at y=318 would reach y=320. Only 318 and 319 are kept, so the
        // block above is left out.
        Player high = host.server.addPlayer("High", new Location(host.world, 0.5, 318, 0.5));
        assertEquals(Set.of("0 318 3 minecraft:stone", "0 319 3 minecraft:stone"),
                placed(builds, high, plan("{shape:'fill',block:'stone',from:[0,0,0],to:[0,2,0]}")));
    }

    @Test
    void undoHistoryKeepsTheNewestBuilds() {
        Host host = Host.ready(dir, "limits.undo-history", 2);
        for (String block : new String[] {"glass", "stone", "dirt"}) {
            host.preview("1 " + block + " cube");
            host.server.dispatchCommand(host.player, "aibuild confirm");
            // Right after confirm, the player is refused as busy-placing until the placement
            // finishes.
            assertEquals("busy-placing", host.plugin.builds().checkCanGenerate(host.player).key());
            host.tickUntil(() -> !host.plugin.builds().isRunning(host.player.getUniqueId()));
        }
        // With undo-history 2, the glass build is dropped when the dirt build is added.
        assertEquals(2, host.plugin.builds().undoCount(host.player.getUniqueId()));
        // Undo returns the build's prompt, newest first.
        assertEquals("1 dirt cube", host.plugin.builds().undo(host.player));
        assertEquals("1 stone cube", host.plugin.builds().undo(host.player));
        assertNull(host.plugin.builds().undo(host.player));
        host.ticks(2);
        // All three builds share the block at (0,64,3). Undoing dirt puts back stone, and undoing
        // stone puts back the glass the oldest build left.
        assertEquals(Material.GLASS, host.world.getBlockAt(0, 64, 3).getType());
    }
}

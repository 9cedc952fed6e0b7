/*
 * Tests BuildPlan.rasterize, which turns a JSON plan of shaped parts into a map from packed voxel
 * keys to block data. The map is limited to a grid of maxSize cells and excludes a set of blocked
 * materials. plan wraps the given part objects in a plan named "t" with TNT blocked, and cells
 * counts the voxels of one part in a 48 grid. The tests fix cell counts per shape and check three
 * more behaviours: air removes cells, cells outside the grid are dropped, and broken or disallowed
 * parts are skipped, counted and reported.
 */
package io.github.cyreria.aiconstructor.build;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import com.google.gson.JsonParser;

import java.time.Duration;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.junit.jupiter.api.Test;

class BuildPlanTest {

    private static BuildPlan plan(int maxSize, String... parts) {
        // Gson's parseString reads leniently, so the unquoted keys and single quotes in these
        // tests parse.
        return BuildPlan.rasterize(JsonParser.parseString("{name:'t',parts:[" + String.join(",", parts) + "]}")
                .getAsJsonObject(), maxSize, EnumSet.of(Material.TNT));
    }

    private static int cells(String part) {
        return plan(48, part).voxels().size();
    }

    @Test
    void eachShapePaintsItsCells() {
        // Corners are inclusive: 0..2 on each axis gives 27. Hollow_box drops the single centre
        // cell (26), even with corners reversed. Walls drop the three centre cells of the vertical
        // column (24). A part with only from paints one cell.
        assertEquals(27, cells("{shape:'fill',block:'stone',from:[0,0,0],to:[2,2,2]}"));
        assertEquals(26, cells("{shape:'hollow_box',block:'stone',from:[2,2,2],to:[0,0,0]}"));
        assertEquals(24, cells("{shape:'walls',block:'stone',from:[0,0,0],to:[2,2,2]}"));
        assertEquals(1, cells("{shape:'fill',block:'stone',from:[4,4,4]}"));
        assertEquals(18, cells("{shape:'cylinder',block:'stone',center:[2,0,2],radius:1,height:2.9}"));
        assertEquals(12, cells("{shape:'cylinder',block:'stone',center:[3,0,3],radius:2,hollow:true}"));
        // A sphere of radius 1 is the 3x3x3 cube minus its 8 corners (19), and the hollow one also
        // drops the centre (18); from serves as the centre.
        assertEquals(19, cells("{shape:'sphere',block:'stone',center:[2,2,2],radius:1}"));
        assertEquals(18, cells("{shape:'sphere',block:'stone',from:[2,2,2],radius:1,hollow:true}"));
        // A 5x5 base shrinks by one on each side per layer: 25 + 9 + 1 = 35, while the hollow
        // pyramid keeps each layer's outline: 16 + 8 + 1 = 25.
        assertEquals(35, cells("{shape:'pyramid',block:'stone',from:[0,0,0],to:[4,0,4]}"));
        assertEquals(25, cells("{shape:'pyramid',block:'stone',from:[0,0,0],to:[4,0,4],hollow:true}"));
        assertEquals(Set.of(BuildPlan.key(1, 2, 3)),
                plan(48, "{shape:'block',block:'stone',center:[1,2,3]}").voxels().keySet());
        // From (0,0,0) to (3,1,0) the line steps up in y halfway, and the key order matches the
        // order in which cells were painted.
        assertEquals(List.of(BuildPlan.key(0, 0, 0), BuildPlan.key(1, 0, 0), BuildPlan.key(2, 1, 0), BuildPlan.key(3, 1, 0)),
                List.copyOf(plan(48, "{shape:'line',block:'stone',from:[0,0,0],to:[3,1,0]}").voxels().keySet()));
        // key packs three coordinates into one long, and kx, ky and kz unpack them unchanged.
        long k = BuildPlan.key(1023, 0, 512);
        assertEquals(List.of(1023, 0, 512), List.of(BuildPlan.kx(k), BuildPlan.ky(k), BuildPlan.kz(k)));
    }

    @Test
    void airCarvesAndCellsOutsideTheGridAreDropped() {
        // Air given with a namespace and capitals, and cave_air with a block state, both clear a
        // cell (27 - 2 = 25) without counting as skipped parts.
        BuildPlan carved = plan(48, "{shape:'fill',block:'stone',from:[0,0,0],to:[2,2,2]}",
                "{shape:'block',block:'minecraft:AIR',from:[1,1,1]}",
                "{shape:'block',block:'cave_air[x=y]',from:[0,0,0]}");
        assertEquals(25, carved.voxels().size());
        assertEquals(0, carved.partsSkipped());
        // From -2 to 1 is 4 cells per axis, but only 0 and 1 fall inside the grid, leaving 2x2x2 =
        // 8.
        assertEquals(8, cells("{shape:'fill',block:'stone',from:[-2,-2,-2],to:[1,1,1]}"));
        // A grid of 4 keeps x from 0 to 3 of the 501-cell line.
        assertEquals(4, plan(4, "{shape:'fill',block:'stone',from:[0,0,0],to:[500,0,0]}").voxels().size());
        // Only the part of a huge pyramid inside the grid is visited: 4x3 cells, then 4x1 above.
        assertEquals(16, assertTimeoutPreemptively(Duration.ofSeconds(10), () -> plan(4,
                "{shape:'pyramid',block:'stone',from:[-2000000000,0,0],to:[2000000000,0,2]}")).voxels().size());
    }

    @Test
    void blockedUnknownAndBrokenPartsAreSkippedAndReported() {
        // Tnt is blocked, and the unknown name and diamond are rejected; names are reported
        // lower-case without namespace. The unterminated block state falls back to plain
        // oak_stairs. An unknown shape, a line without to, a missing block, two coordinates, a
        // non-object part and non-numeric coordinates are skipped. That is 10 of 12.
        BuildPlan p = plan(48, "{shape:'block',block:'tnt',from:[0,0,0]}",
                "{shape:'block',block:'Minecraft:Unknown Block',from:[0,0,0]}",
                "{shape:'block',block:'diamond',from:[0,0,0]}",
                "{shape:'block',block:'minecraft:oak_stairs[facing=east',from:[0,0,0]}",
                "{shape:'block',block:'oak_stairs[facing=east]',from:[1,0,0]}",
                "{shape:'cone',block:'stone',from:[0,0,0]}", "{shape:'line',block:'stone',from:[0,0,0]}",
                "{shape:'fill',from:[0,0,0]}", "{shape:'fill',block:'stone',from:[0,0]}", "5",
                "{shape:'block',block:'stone',from:[null,0,0]}", "{shape:'block',block:'stone',from:[0,{},0]}");
        assertEquals(List.of("tnt", "unknown_block", "diamond"), List.copyOf(p.rejectedBlocks()));
        assertEquals(12, p.partsTotal());
        assertEquals(10, p.partsSkipped());
        assertEquals(Bukkit.createBlockData("oak_stairs"), p.voxels().get(BuildPlan.key(0, 0, 0)));
        assertEquals(Bukkit.createBlockData("oak_stairs[facing=east]"), p.voxels().get(BuildPlan.key(1, 0, 0)));
        // A missing or null name falls back to "Build".
        assertEquals("Build", BuildPlan.rasterize(JsonParser.parseString("{}").getAsJsonObject(), 8, Set.of()).name());
        assertEquals("Build", BuildPlan.rasterize(JsonParser.parseString("{name:null}").getAsJsonObject(), 8, Set.of()).name());
        assertEquals(2, p.voxels().size());
    }
}

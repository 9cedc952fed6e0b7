// Stand-in for a Bukkit World: blocks held in memory (absent = air), main thread only.
package org.bukkit;

import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;

public class World {
    private record Pos(int x, int y, int z) {}

    private final String name;
    private final int minHeight, maxHeight;
    private final Map<Pos, BlockData> blocks = new HashMap<>();

    public World(String name, int minHeight, int maxHeight) {
        this.name = name;
        this.minHeight = minHeight;
        this.maxHeight = maxHeight;
    }

    public String getName() { return name; }
    public int getMinHeight() { return minHeight; }
    /** Exclusive top: the highest block is at getMaxHeight() - 1. */
    public int getMaxHeight() { return maxHeight; }

    public Block getBlockAt(int x, int y, int z) { return new Block(this, x, y, z); }

    /** Used by Block: the stored data (not a copy), or null for air. */
    public BlockData dataAt(int x, int y, int z) { return blocks.get(new Pos(x, y, z)); }

    /** Used by Block: stores data (air or outside the height range clears / is ignored). */
    public void putData(int x, int y, int z, BlockData data) {
        if (y < minHeight || y >= maxHeight) return;
        if (data == null || data.getMaterial().isAir()) blocks.remove(new Pos(x, y, z));
        else blocks.put(new Pos(x, y, z), data.clone());
    }

    /** Host: non-air blocks counted by material, sorted by name. */
    public Map<Material, Integer> countMaterials() {
        Map<Material, Integer> count = new TreeMap<>(Comparator.comparing(Material::name));
        for (BlockData data : blocks.values()) count.merge(data.getMaterial(), 1, Integer::sum);
        return new LinkedHashMap<>(count);
    }
}

// Stand-in for Bukkit's BlockData: a material plus its block states (key=value, kept sorted by key).
package org.bukkit.block.data;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.bukkit.Material;
import org.bukkit.block.structure.StructureRotation;

public class BlockData {
    private static final List<String> FACINGS = List.of("north", "east", "south", "west");

    private final Material material;
    private final TreeMap<String, String> states;

    /** Created by Bukkit.createBlockData (or the host). */
    public BlockData(Material material, Map<String, String> states) {
        this.material = Objects.requireNonNull(material);
        this.states = new TreeMap<>(states);
    }

    public Material getMaterial() { return material; }

    /** Turns a horizontal "facing" state in place; other states are left as they are. */
    public void rotate(StructureRotation rotation) {
        int index = FACINGS.indexOf(states.getOrDefault("facing", ""));
        if (index < 0) return;
        int steps = switch (rotation) {
            case NONE -> 0;
            case CLOCKWISE_90 -> 1;
            case CLOCKWISE_180 -> 2;
            case COUNTERCLOCKWISE_90 -> 3;
        };
        states.put("facing", FACINGS.get((index + steps) % 4));
    }

    /** "minecraft:oak_stairs[facing=east,half=top]" (no brackets without states). */
    public String getAsString() {
        String id = material.getKey().toString();
        if (states.isEmpty()) return id;
        return id + states.entrySet().stream().map(e -> e.getKey() + "=" + e.getValue())
                .collect(Collectors.joining(",", "[", "]"));
    }

    @Override
    public BlockData clone() { return new BlockData(material, states); }

    @Override
    public boolean equals(Object o) {
        return o instanceof BlockData other && material == other.material && states.equals(other.states);
    }

    @Override
    public int hashCode() { return material.hashCode() * 31 + states.hashCode(); }

    @Override
    public String toString() { return getAsString(); }
}

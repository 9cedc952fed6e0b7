/*
 * Turns a JSON plan of shape parts into a map from grid cells to block states, which callers read
 * through the accessors after rasterize returns. rasterize walks the parts array in order.
 * applyPart checks each part's shape, block and coordinates, then hands it to one primitive. Every
 * primitive writes through set, which drops cells outside the cube of side maxSize and removes
 * cells when the block is an air id. Later parts overwrite or carve earlier ones, so part order
 * matters. Block ids are normalized and resolved through a per-plan cache, and unknown, non-block
 * or blocked materials are recorded as rejected.
 */
package io.github.cyreria.aiconstructor.build;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.block.data.BlockData;

/**
 * Rasterizes a JSON build plan into a set of voxel placements.
 *
 * <p>The plan's primitives (boxes, hollow boxes, wall shells, single blocks, lines, cylinders,
 * spheres, pyramids) are walked in order and painted into a voxel grid; parts using an air block
 * carve out previously placed voxels.
 *
 * <p>Coordinates are build-local: only cells with every axis in {@code [0, maxSize)} are kept.
 */
public final class BuildPlan {
    /** 10 bits per axis supports local coordinates up to 1023. */
    private static final int AXIS_BITS = 10;
    /**
     * Masks the low ten bits, which gives 1023 with AXIS_BITS at 10.
     */
    private static final int AXIS_MASK = (1 << AXIS_BITS) - 1;

    private final String name;
    /**
     * Keys are packed cell coordinates and insertion order is kept. A cell overwritten by a later
     * part keeps its first position, while a cell that is carved and then placed again moves to
     * the end.
     */
    private final Map<Long, BlockData> voxels = new LinkedHashMap<>();
    private final Set<String> rejectedBlocks = new LinkedHashSet<>();
    /**
     * Maps each normalized id to its resolved state, including null for ids that failed, so each
     * distinct id is resolved and rejected only once per plan.
     */
    private final Map<String, BlockData> blockCache = new HashMap<>();
    private final int maxSize;
    private final Set<Material> blocked;
    /**
     * Counts every element of the parts array; partsSkipped counts those that were not objects or
     * that applyPart refused.
     */
    private int partsTotal;
    private int partsSkipped;

    private BuildPlan(String name, int maxSize, Set<Material> blocked) {
        this.name = name;
        this.maxSize = maxSize;
        this.blocked = blocked;
    }

    /**
     * @param maxSize  size cap on each axis of the build-local grid
     * @param blocked  materials that are never placed, even if the plan names them
     */
    public static BuildPlan rasterize(JsonObject plan, int maxSize, Set<Material> blocked) {
        // A missing or non-primitive name falls back to Build, and a missing or non-array parts
        // gives an empty plan with zero counts.
        String name = plan.has("name") && plan.get("name").isJsonPrimitive()
                ? plan.get("name").getAsString() : "Build";
        BuildPlan result = new BuildPlan(name, maxSize, blocked);
        JsonArray parts = plan.has("parts") && plan.get("parts").isJsonArray()
                ? plan.getAsJsonArray("parts") : new JsonArray();
        for (JsonElement el : parts) {
            result.partsTotal++;
            // Every path in applyPart that returns false does so before drawing, so a refused part
            // never changes the grid.
            if (!el.isJsonObject() || !result.applyPart(el.getAsJsonObject())) {
                result.partsSkipped++;
            }
        }
        return result;
    }

    private boolean applyPart(JsonObject p) {
        String shape = str(p, "shape");
        String blockId = str(p, "block");
        if (shape == null || blockId == null) {
            return false;
        }
        // An air id takes the carve path: data stays null and set removes cells instead of placing
        // them, so air is never looked up or added to rejectedBlocks.
        boolean carve = isAir(blockId);
        BlockData data = carve ? null : parseBlock(blockId);
        if (!carve && data == null) {
            return false;
        }
        // hollow only affects cylinder, sphere and pyramid; the box modes come from the shape name
        // instead.
        boolean hollow = p.has("hollow") && p.get("hollow").isJsonPrimitive() && p.get("hollow").getAsBoolean();
        int[] from = vec(p, "from");
        int[] to = vec(p, "to");
        int[] center = vec(p, "center");
        switch (shape.toLowerCase(Locale.ROOT)) {
            case "fill", "hollow_box", "walls" -> {
                if (from == null) return false;
                if (to == null) to = from;
                // Maps fill to mode 0, walls to 2 and hollow_box to 1. A missing to makes a
                // one-cell box at from.
                box(from, to, shape.equalsIgnoreCase("fill") ? 0 : shape.equalsIgnoreCase("walls") ? 2 : 1, data);
            }
            case "block" -> {
                // block prefers from and falls back to center.
                int[] at = from != null ? from : center;
                if (at == null) return false;
                set(at[0], at[1], at[2], data);
            }
            case "line" -> {
                if (from == null || to == null) return false;
                line(from, to, data);
            }
            case "cylinder" -> {
                // Cylinder and sphere accept from as the center when center is missing.
                if (center == null) center = from;
                if (center == null) return false;
                double radius = num(p, "radius", 1.0);
                // Truncates toward zero, so 2.9 becomes 2; cylinder then clamps it to [1,
                // maxSize].
                int height = (int) num(p, "height", 1.0);
                cylinder(center, radius, height, hollow, data);
            }
            case "sphere" -> {
                if (center == null) center = from;
                if (center == null) return false;
                sphere(center, num(p, "radius", 1.0), hollow, data);
            }
            case "pyramid" -> {
                if (from == null || to == null) return false;
                pyramid(from, to, hollow, data);
            }
            default -> { return false; }
        }
        return true;
    }

    // --- primitives ---------------------------------------------------------------------------

    /** mode: 0=solid fill, 1=hollow shell, 2=walls only (shell without floor/ceiling). */
    private void box(int[] from, int[] to, int mode, BlockData data) {
        int x1 = Math.min(from[0], to[0]);
        int x2 = Math.max(from[0], to[0]);
        int y1 = Math.min(from[1], to[1]);
        int y2 = Math.max(from[1], to[1]);
        int z1 = Math.min(from[2], to[2]);
        int z2 = Math.max(from[2], to[2]);
        // Bound the loops to the grid plus one cell on each side, so faces outside it stay outside.
        x1 = Math.max(x1, -1);
        x2 = Math.min(x2, maxSize);
        y1 = Math.max(y1, -1);
        y2 = Math.min(y2, maxSize);
        z1 = Math.max(z1, -1);
        z2 = Math.min(z2, maxSize);
        // With maxSize 16, an x range from -5 to 3 loops over -1..3. The x=-1 face counts as the
        // edge and set drops it, so in the hollow modes x=0 stays interior and is not drawn.
        for (int x = x1; x <= x2; x++) {
            for (int y = y1; y <= y2; y++) {
                for (int z = z1; z <= z2; z++) {
                    // edgeXZ marks the four side faces and edgeY the floor and ceiling. Mode 1
                    // keeps both, and mode 2 keeps only the sides.
                    boolean edgeXZ = x == x1 || x == x2 || z == z1 || z == z2;
                    boolean edgeY = y == y1 || y == y2;
                    if (mode == 0
                            || (mode == 1 && (edgeXZ || edgeY))
                            || (mode == 2 && edgeXZ)) {
                        set(x, y, z, data);
                    }
                }
            }
        }
    }

    private void line(int[] from, int[] to, BlockData data) {
        int dx = to[0] - from[0];
        int dy = to[1] - from[1];
        int dz = to[2] - from[2];
        // Uses the largest axis delta, capped at twice maxSize, and rounds each interpolated
        // point. From (0,0,0) to (4,2,0), x runs 0..4 with y at 0,1,1,2,2, because Math.round
        // sends 0.5 to 1 and 1.5 to 2.
        int steps = Math.min(Math.max(Math.abs(dx), Math.max(Math.abs(dy), Math.abs(dz))), maxSize * 2);
        // Equal endpoints would mean dividing by zero steps, so a single cell is set instead.
        if (steps == 0) {
            set(from[0], from[1], from[2], data);
            return;
        }
        for (int i = 0; i <= steps; i++) {
            double t = (double) i / steps;
            set((int) Math.round(from[0] + dx * t), (int) Math.round(from[1] + dy * t), (int) Math.round(from[2] + dz * t), data);
        }
    }

    private void cylinder(int[] center, double radius, int height, boolean hollow, BlockData data) {
        // Clamps radius to [0.5, maxSize/2] and scans ceil(radius) each way. With radius 2 the
        // scan covers -2..2 and keeps cells with dx²+dz² ≤ 6.25, so (2,1) at 5 is in and (2,2) at
        // 8 is out.
        radius = Math.min(Math.max(radius, 0.5), maxSize / 2.0);
        height = Math.min(Math.max(height, 1), maxSize);
        int r = (int) Math.ceil(radius);
        // Layers start at the center's y and go upward for height cells, so center marks the
        // bottom, not the middle.
        for (int y = center[1]; y < center[1] + height; y++) {
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    if (!inCircle(dx, dz, radius)) continue;
                    // Hollow keeps a cell only when at least one of its four horizontal neighbours
                    // lies outside the circle. This leaves a one-cell ring on each layer with no
                    // top or bottom cap.
                    if (hollow && inCircle(dx + 1, dz, radius) && inCircle(dx - 1, dz, radius)
                            && inCircle(dx, dz + 1, radius) && inCircle(dx, dz - 1, radius)) continue;
                    set(center[0] + dx, y, center[2] + dz, data);
                }
            }
        }
    }

    private void sphere(int[] center, double radius, boolean hollow, BlockData data) {
        // Uses the same radius clamp and scan range as cylinder.
        radius = Math.min(Math.max(radius, 0.5), maxSize / 2.0);
        int r = (int) Math.ceil(radius);
        for (int dx = -r; dx <= r; dx++) {
            for (int dy = -r; dy <= r; dy++) {
                for (int dz = -r; dz <= r; dz++) {
                    if (!inSphere(dx, dy, dz, radius)) continue;
                    // Hollow keeps a cell only when at least one of its six face neighbours lies
                    // outside the sphere, which leaves a one-cell shell.
                    if (hollow && inSphere(dx + 1, dy, dz, radius) && inSphere(dx - 1, dy, dz, radius)
                            && inSphere(dx, dy + 1, dz, radius) && inSphere(dx, dy - 1, dz, radius)
                            && inSphere(dx, dy, dz + 1, radius) && inSphere(dx, dy, dz - 1, radius)) continue;
                    set(center[0] + dx, center[1] + dy, center[2] + dz, data);
                }
            }
        }
    }

    /** Pyramid with its base rectangle from {@code from} to {@code to} at {@code from[1]}, tapering upward. */
    private void pyramid(int[] from, int[] to, boolean hollow, BlockData data) {
        int x1 = Math.min(from[0], to[0]);
        int x2 = Math.max(from[0], to[0]);
        int z1 = Math.min(from[2], to[2]);
        int z2 = Math.max(from[2], to[2]);
        int y = from[1];
        // Each layer shrinks by one cell per side and rises by one; to's y is ignored. For a base
        // of x 0..4 and z 0..2, layer 0 is 5×3 and layer 1 is 3×1. Layer 2 would need z from 2 to
        // 0, so the loop stops there. It also stops after maxSize+1 layers.
        for (int layer = 0; x1 + layer <= x2 - layer && z1 + layer <= z2 - layer && layer <= maxSize; layer++) {
            int lx1 = x1 + layer, lx2 = x2 - layer;
            int lz1 = z1 + layer, lz2 = z2 - layer;
            // Marks a layer with no interior on some axis, which a hollow pyramid fills
            // completely. In the example, layer 1 (z 1..1) is top and layer 0 is not.
            boolean top = lx1 + 1 > lx2 - 1 || lz1 + 1 > lz2 - 1;
            // Only the layer's cells inside the grid are visited; edges are those of the whole layer.
            for (int x = Math.max(lx1, 0); x <= Math.min(lx2, maxSize - 1); x++) {
                for (int z = Math.max(lz1, 0); z <= Math.min(lz2, maxSize - 1); z++) {
                    boolean edge = x == lx1 || x == lx2 || z == lz1 || z == lz2;
                    if (!hollow || edge || top) {
                        set(x, y + layer, z, data);
                    }
                }
            }
        }
    }

    private static boolean inCircle(int dx, int dz, double r) {
        // The +0.5 tolerance keeps small radii round. Radius 0.5 includes the four orthogonal
        // neighbours (distance² 1 ≤ 1) but not the diagonals (2).
        return dx * dx + dz * dz <= (r + 0.5) * (r + 0.5);
    }

    private static boolean inSphere(int dx, int dy, int dz, double r) {
        return dx * dx + dy * dy + dz * dz <= (r + 0.5) * (r + 0.5);
    }

    // --- grid ---------------------------------------------------------------------------------

    private void set(int x, int y, int z, BlockData data) {
        // Out-of-range cells are dropped here without notice, so no coordinate outside [0,
        // maxSize) reaches the key encoding.
        if (x < 0 || y < 0 || z < 0 || x >= maxSize || y >= maxSize || z >= maxSize) {
            return;
        }
        long key = key(x, y, z);
        if (data == null) {
            voxels.remove(key);
        } else {
            voxels.put(key, data);
        }
    }

    public static long key(int x, int y, int z) {
        // Packs x into bits 0-9, y into 10-19 and z into 20-29. For example, (1,2,3) gives 1 +
        // 2048 + 3145728 = 3147777, and kx, ky and kz undo this by shifting and masking with
        // AXIS_MASK.
        return (long) x | ((long) y << AXIS_BITS) | ((long) z << (AXIS_BITS * 2));
    }

    public static int kx(long key) { return (int) (key & AXIS_MASK); }

    public static int ky(long key) { return (int) ((key >> AXIS_BITS) & AXIS_MASK); }

    public static int kz(long key) { return (int) ((key >> (AXIS_BITS * 2)) & AXIS_MASK); }

    // --- block ids ----------------------------------------------------------------------------

    private static boolean isAir(String id) {
        String base = normalize(id);
        // Drops any bracketed block-state suffix, so air with properties still counts as air.
        int bracket = base.indexOf('[');
        if (bracket >= 0) {
            base = base.substring(0, bracket);
        }
        return base.equals("air") || base.equals("cave_air") || base.equals("void_air");
    }

    private static String normalize(String id) {
        // " Minecraft:Oak Planks " becomes oak_planks after trimming, lower-casing, replacing
        // spaces and stripping the prefix.
        String s = id.trim().toLowerCase(Locale.ROOT).replace(' ', '_');
        return s.startsWith("minecraft:") ? s.substring("minecraft:".length()) : s;
    }

    private BlockData parseBlock(String raw) {
        String id = normalize(raw);
        if (blockCache.containsKey(id)) {
            return blockCache.get(id);
        }
        BlockData data = tryCreate(id);
        // If the full state string fails, the bare material before the bracket is tried, so
        // unparsable properties fall back to the default state rather than rejecting the block.
        if (data == null && id.contains("[")) {
            data = tryCreate(id.substring(0, id.indexOf('[')));
        }
        // Items that are not blocks, and materials in blocked, are rejected the same way as
        // unknown ids.
        if (data != null && (!data.getMaterial().isBlock() || blocked.contains(data.getMaterial()))) {
            data = null;
        }
        if (data == null) {
            rejectedBlocks.add(id);
        }
        // Null results are cached as well, so a rejected id is recorded once and not retried.
        blockCache.put(id, data);
        return data;
    }

    private static BlockData tryCreate(String id) {
        try {
            // Parse failures arrive as IllegalArgumentException and become null.
            return Bukkit.createBlockData("minecraft:" + id);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    // --- json -----------------------------------------------------------------------------------

    private static String str(JsonObject o, String k) {
        return o.has(k) && o.get(k).isJsonPrimitive() ? o.get(k).getAsString() : null;
    }

    private static double num(JsonObject o, String k, double def) {
        try {
            // A missing key, a non-primitive value or a non-numeric string all give def.
            return o.has(k) && o.get(k).isJsonPrimitive() ? o.get(k).getAsDouble() : def;
        } catch (NumberFormatException ignored) {
            return def;
        }
    }

    private static int[] vec(JsonObject o, String k) {
        if (!o.has(k) || !o.get(k).isJsonArray()) return null;
        JsonArray arr = o.getAsJsonArray(k);
        // Fewer than three elements gives null and extra elements are ignored; a non-numeric or
        // nested entry also gives null.
        if (arr.size() < 3) return null;
        try {
            return new int[] {arr.get(0).getAsInt(), arr.get(1).getAsInt(), arr.get(2).getAsInt()};
        } catch (NumberFormatException | IllegalStateException | UnsupportedOperationException ignored) {
            return null;
        }
    }

    // --- accessors ------------------------------------------------------------------------------

    public String name() { return name; }

    /**
     * Returns the internal map itself, so callers read and can change this plan's cells.
     */
    public Map<Long, BlockData> voxels() { return voxels; }

    public Set<String> rejectedBlocks() { return rejectedBlocks; }

    public int partsTotal() { return partsTotal; }

    public int partsSkipped() { return partsSkipped; }
}

// Stand-in for Bukkit's Material enum: the blocks and items AIConstructor's prompt, config and checks name.
package org.bukkit;

import java.util.Locale;

public enum Material {
    // air kinds
    AIR(Kind.AIR), CAVE_AIR(Kind.AIR), VOID_AIR(Kind.AIR),
    // the palette the system prompt offers
    STONE, COBBLESTONE, STONE_BRICKS, MOSSY_STONE_BRICKS, SMOOTH_STONE, ANDESITE, POLISHED_ANDESITE, GRANITE,
    DIORITE, DEEPSLATE_BRICKS, BRICKS, SANDSTONE, SMOOTH_SANDSTONE, RED_SANDSTONE, QUARTZ_BLOCK,
    OAK_PLANKS, SPRUCE_PLANKS, BIRCH_PLANKS, DARK_OAK_PLANKS, OAK_LOG, SPRUCE_LOG, BIRCH_LOG, DARK_OAK_LOG,
    GLASS, GLASS_PANE, WHITE_STAINED_GLASS, WHITE_WOOL, RED_WOOL, BLUE_WOOL, YELLOW_WOOL, GREEN_WOOL, BLACK_WOOL,
    WHITE_CONCRETE, GRAY_CONCRETE, BLACK_CONCRETE, RED_CONCRETE, BLUE_CONCRETE, TERRACOTTA, DIRT, GRASS_BLOCK,
    SAND, GRAVEL, OAK_LEAVES, SPRUCE_LEAVES, IRON_BLOCK, GOLD_BLOCK, OBSIDIAN, PRISMARINE, SEA_LANTERN, GLOWSTONE,
    LANTERN, TORCH, OAK_STAIRS, STONE_BRICK_STAIRS, COBBLESTONE_STAIRS, OAK_SLAB, STONE_BRICK_SLAB, OAK_FENCE,
    COBBLESTONE_WALL, OAK_DOOR, OAK_TRAPDOOR, IRON_BARS, WATER,
    // blocks with a tile entity
    CHEST(Kind.TILE), BARREL(Kind.TILE), FURNACE(Kind.TILE), HOPPER(Kind.TILE), OAK_SIGN(Kind.TILE),
    // blocked by default
    TNT, LAVA, FIRE, BEDROCK, BARRIER, COMMAND_BLOCK, STRUCTURE_BLOCK, SPAWNER, END_PORTAL_FRAME,
    // items that are not blocks
    DIAMOND(Kind.ITEM), STICK(Kind.ITEM), IRON_INGOT(Kind.ITEM), APPLE(Kind.ITEM);

    private enum Kind { BLOCK, AIR, TILE, ITEM }

    private final Kind kind;
    private final NamespacedKey key = new NamespacedKey("minecraft", name().toLowerCase(Locale.ROOT));

    Material() { this(Kind.BLOCK); }

    Material(Kind kind) { this.kind = kind; }

    public boolean isAir() { return kind == Kind.AIR; }

    public boolean isBlock() { return kind != Kind.ITEM; }

    /** Whether a placed block of this material has a tile entity (a TileState). */
    public boolean isTileEntity() { return kind == Kind.TILE; }

    public NamespacedKey getKey() { return key; }

    /** "stone", "minecraft:STONE", " oak planks " ...; null when unknown. */
    public static Material matchMaterial(String name) {
        if (name == null) return null;
        String s = name.trim().toLowerCase(Locale.ROOT);
        if (s.startsWith("minecraft:")) s = s.substring("minecraft:".length());
        try {
            return valueOf(s.replace(' ', '_').toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}

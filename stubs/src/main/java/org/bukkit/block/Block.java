// Stand-in for Bukkit's Block: a view of one position in a stand-in World.
package org.bukkit.block;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

public class Block {
    private final World world;
    private final int x, y, z;

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int getX() { return x; }
    public int getY() { return y; }
    public int getZ() { return z; }

    public Material getType() {
        BlockData data = world.dataAt(x, y, z);
        return data == null ? Material.AIR : data.getMaterial();
    }

    /** A copy of the block's data (AIR when empty). */
    public BlockData getBlockData() {
        BlockData data = world.dataAt(x, y, z);
        return data == null ? new BlockData(Material.AIR, java.util.Map.of()) : data.clone();
    }

    /** applyPhysics is ignored: the stand-in has no physics. */
    public void setBlockData(BlockData data, boolean applyPhysics) {
        world.putData(x, y, z, data);
    }

    /** Paper's snapshot getter: a TileState for tile-entity materials, else a plain BlockState. */
    public BlockState getState(boolean useSnapshot) {
        BlockData data = getBlockData();
        return data.getMaterial().isTileEntity() ? new TileState(data) : new BlockState(data);
    }
}

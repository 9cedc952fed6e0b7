// Stand-in for Bukkit's TileState: the state of a block with a tile entity (chest, sign, ...).
package org.bukkit.block;

import org.bukkit.block.data.BlockData;

public class TileState extends BlockState {
    public TileState(BlockData data) { super(data); }
}

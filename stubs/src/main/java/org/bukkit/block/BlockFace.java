// Stand-in for Bukkit's BlockFace: the six axis directions.
package org.bukkit.block;

public enum BlockFace { NORTH, EAST, SOUTH, WEST, UP, DOWN }

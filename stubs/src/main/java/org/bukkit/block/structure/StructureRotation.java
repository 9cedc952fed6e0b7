// Stand-in for Bukkit's StructureRotation: quarter turns, clockwise seen from above (north -> east).
package org.bukkit.block.structure;

public enum StructureRotation { NONE, CLOCKWISE_90, CLOCKWISE_180, COUNTERCLOCKWISE_90 }

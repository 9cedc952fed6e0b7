// Stand-in for Bukkit's Sound enum: only the sound AIConstructor plays.
package org.bukkit;

public enum Sound { BLOCK_NOTE_BLOCK_CHIME }

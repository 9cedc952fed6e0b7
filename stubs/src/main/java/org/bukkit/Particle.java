// Stand-in for Bukkit's Particle enum: only the particle AIConstructor shows.
package org.bukkit;

public enum Particle { END_ROD }

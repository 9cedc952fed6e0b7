// Stand-in for Bukkit's Event: the base of everything PluginManager.callEvent dispatches.
package org.bukkit.event;

public abstract class Event {}

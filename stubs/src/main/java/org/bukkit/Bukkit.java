// Stand-in for Bukkit's static server access: only what AIConstructor and the stand-in host call.
package org.bukkit;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Pattern;

import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {
    private static final Pattern NAME = Pattern.compile("[a-z0-9_]+");
    private static volatile Server server;

    private Bukkit() {}

    public static Server getServer() { return server; }

    /** Host: the current server (a new Server calls this from its constructor). */
    public static void setServer(Server newServer) { server = newServer; }

    private static Server server() {
        Server s = server;
        if (s == null) throw new IllegalStateException("No stand-in Server has been created");
        return s;
    }

    public static BukkitScheduler getScheduler() { return server().getScheduler(); }

    public static PluginManager getPluginManager() { return server().getPluginManager(); }

    public static Player getPlayer(UUID id) { return server().getPlayer(id); }

    /** Parses "minecraft:id" or "minecraft:id[key=value,...]" (namespace optional). */
    public static BlockData createBlockData(String text) {
        if (text == null) throw new IllegalArgumentException("Block data is null");
        String s = text.startsWith("minecraft:") ? text.substring("minecraft:".length()) : text;
        int open = s.indexOf('[');
        String id = open < 0 ? s : s.substring(0, open);
        Material material = NAME.matcher(id).matches() ? Material.matchMaterial(id) : null;
        if (material == null || !material.isBlock()) {
            throw new IllegalArgumentException("Unknown block: " + text);
        }
        Map<String, String> states = new TreeMap<>();
        if (open >= 0) {
            if (!s.endsWith("]") || s.indexOf(']') != s.length() - 1) {
                throw new IllegalArgumentException("Malformed block states: " + text);
            }
            String body = s.substring(open + 1, s.length() - 1);
            List<String> pairs = body.isEmpty() ? new ArrayList<>() : List.of(body.split(",", -1));
            for (String pair : pairs) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? "" : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                if (!NAME.matcher(key).matches() || !NAME.matcher(value).matches()
                        || states.put(key, value) != null) {
                    throw new IllegalArgumentException("Malformed block state '" + pair + "' in " + text);
                }
            }
        }
        return new BlockData(material, states);
    }
}

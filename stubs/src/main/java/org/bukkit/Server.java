// Stand-in for the Paper server: worlds, players, plugins, commands and the tick loop, driven by the host.
package org.bukkit;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

/**
 * The constructor registers this server with Bukkit, and the host adds worlds and players by hand,
 * unlike Bukkit's Server interface. loadPlugin reads plugin.yml from the class path and creates
 * the main class. It then registers each command and alias, records each permission's default for
 * a non-op, and enables the plugin.
 */
public class Server {
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final PluginManager pluginManager = new PluginManager();
    private final ConsoleCommandSender console = new ConsoleCommandSender();
    private final Map<String, World> worlds = new ConcurrentHashMap<>();
    private final Map<UUID, Player> players = new ConcurrentHashMap<>();
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();
    private final Map<String, Boolean> permissionDefaults = new ConcurrentHashMap<>();

    public Server() {
        Bukkit.setServer(this);
    }

    public BukkitScheduler getScheduler() { return scheduler; }

    public PluginManager getPluginManager() { return pluginManager; }

    public ConsoleCommandSender getConsoleSender() { return console; }

    public Player getPlayer(UUID id) { return players.get(id); }

    // ---- host ----

    public World createWorld(String name) {
        // Every world gets the same height range, -64 up to an exclusive 320.
        World world = new World(name, -64, 320);
        worlds.put(name, world);
        return world;
    }

    public Player addPlayer(String name, Location at) {
        Player player = new Player(this, name, at);
        players.put(player.getUniqueId(), player);
        return player;
    }

    /** Calls PlayerQuitEvent, then the player is offline. */
    public void quit(Player player) {
        pluginManager.callEvent(new PlayerQuitEvent(player));
        players.remove(player.getUniqueId());
    }

    /** plugin.yml permission defaults as they apply to a non-op player. */
    public Map<String, Boolean> permissionDefaults() {
        return Collections.unmodifiableMap(permissionDefaults);
    }

    /** The command registered under this name or alias (any case), or null. */
    public PluginCommand getPluginCommand(String name) {
        return commands.get(name.toLowerCase(Locale.ROOT));
    }

    /** Loads the plugin described by plugin.yml on the class path and enables it. */
    @SuppressWarnings("unchecked")
    public JavaPlugin loadPlugin(File dataFolder) {
        Map<String, Object> yml;
        try (InputStream in = Server.class.getClassLoader().getResourceAsStream("plugin.yml")) {
            if (in == null) throw new IllegalStateException("plugin.yml not found on the class path");
            yml = new Yaml().load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        JavaPlugin plugin;
        try {
            plugin = (JavaPlugin) Class.forName(String.valueOf(yml.get("main")))
                    .getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create plugin main class " + yml.get("main"), e);
        }
        String name = String.valueOf(yml.get("name"));
        plugin.init(this, name, dataFolder);

        if (yml.get("commands") instanceof Map<?, ?> cmds) {
            for (Map.Entry<?, ?> e : cmds.entrySet()) {
                List<String> aliases = new ArrayList<>();
                if (e.getValue() instanceof Map<?, ?> props) {
                    Object a = props.get("aliases");
                    if (a instanceof List<?> list) list.forEach(x -> aliases.add(String.valueOf(x)));
                    else if (a != null) aliases.add(String.valueOf(a));
                }
                PluginCommand command = new PluginCommand(String.valueOf(e.getKey()), aliases, plugin);
                commands.put(command.getName().toLowerCase(Locale.ROOT), command);
                for (String alias : aliases) commands.putIfAbsent(alias.toLowerCase(Locale.ROOT), command);
            }
        }
        if (yml.get("permissions") instanceof Map<?, ?> perms) {
            for (Map.Entry<?, ?> e : perms.entrySet()) {
                Object def = e.getValue() instanceof Map<?, ?> props ? props.get("default") : null;
                String d = String.valueOf(def).toLowerCase(Locale.ROOT);
                boolean grant = d.equals("true") || d.equals("not op") || d.equals("notop") || d.equals("!op");
                permissionDefaults.put(String.valueOf(e.getKey()), grant);
            }
        }
        plugin.setEnabled(true);
        pluginManager.setEnabled(name, true);
        try {
            plugin.onEnable();
        } catch (RuntimeException | Error e) {
            disablePlugin(plugin);
            // Bukkit logs an enable failure and disables the plugin; here the plugin is disabled
            // and the error is rethrown to the caller.
            throw e;
        }
        return plugin;
    }

    public void disablePlugin(JavaPlugin plugin) {
        try {
            plugin.onDisable();
        } finally {
            scheduler.cancelTasks(plugin);
            plugin.setEnabled(false);
            pluginManager.setEnabled(plugin.getName(), false);
        }
    }

    /** Runs a command line ("/aibuild confirm" or "aibuild confirm"); false if unknown or the executor says so. */
    public boolean dispatchCommand(CommandSender sender, String line) {
        String[] words = strip(line).trim().split(" +");
        PluginCommand command = words[0].isEmpty() ? null : getPluginCommand(words[0]);
        if (command == null || command.getExecutor() == null) return false;
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        return command.getExecutor().onCommand(sender, command, words[0], args);
    }

    /** Tab completions for a partly typed line; the last (possibly empty) word is the one completed. */
    public List<String> tabComplete(CommandSender sender, String line) {
        String[] words = strip(line).split(" ", -1);
        PluginCommand command = getPluginCommand(words[0]);
        // A line with only the command word gives no completions, where Bukkit would offer command
        // names.
        if (words.length < 2 || command == null || command.getTabCompleter() == null) return List.of();
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        List<String> result = command.getTabCompleter().onTabComplete(sender, command, words[0], args);
        return result == null ? List.of() : result;
    }

    private static String strip(String line) {
        return line.startsWith("/") ? line.substring(1) : line;
    }
}

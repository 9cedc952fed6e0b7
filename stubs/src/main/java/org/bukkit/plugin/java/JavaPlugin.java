// Stand-in for Bukkit's JavaPlugin: lifecycle hooks, data folder, jar resources, config.yml and commands.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public abstract class JavaPlugin {
    private volatile Server server;
    private volatile String name;
    private volatile File dataFolder;
    private volatile Logger logger;
    private volatile boolean enabled;
    private volatile FileConfiguration config;

    public void onEnable() {}

    public void onDisable() {}

    /** Host (Server.loadPlugin): gives the plugin its server, name and data folder. */
    public final void init(Server server, String name, File dataFolder) {
        this.server = server;
        this.name = name;
        this.dataFolder = dataFolder;
        this.logger = Logger.getLogger(name);
    }

    /** Host (Server.loadPlugin / disablePlugin). */
    public final void setEnabled(boolean enabled) { this.enabled = enabled; }

    public final boolean isEnabled() { return enabled; }

    public final String getName() { return name != null ? name : getClass().getSimpleName(); }

    public final Server getServer() { return server; }

    public final Logger getLogger() {
        if (logger == null) logger = Logger.getLogger(getName());
        return logger;
    }

    public final File getDataFolder() { return dataFolder; }

    /** A resource from the plugin's jar (its class loader), or null. */
    public final InputStream getResource(String path) {
        return getClass().getClassLoader().getResourceAsStream(path);
    }

    /** Copies a jar resource into the data folder; an existing file is kept unless replace is set. */
    public final void saveResource(String path, boolean replace) {
        try (InputStream in = getResource(path)) {
            if (in == null) throw new IllegalArgumentException("The embedded resource '" + path + "' cannot be found");
            File out = new File(dataFolder, path);
            if (out.exists() && !replace) return;
            Files.createDirectories(out.getAbsoluteFile().getParentFile().toPath());
            Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException("Could not save " + path, e);
        }
    }

    public final void saveDefaultConfig() {
        if (!new File(dataFolder, "config.yml").exists()) saveResource("config.yml", false);
    }

    public final FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    /** Re-reads config.yml from the data folder (a missing file gives an empty config). */
    public final void reloadConfig() {
        config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
    }

    /** This plugin's command declared in plugin.yml, or null. */
    public final PluginCommand getCommand(String name) {
        PluginCommand command = server == null ? null : server.getPluginCommand(name);
        return command != null && command.getPlugin() == this ? command : null;
    }
}

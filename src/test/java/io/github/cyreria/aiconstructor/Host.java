package io.github.cyreria.aiconstructor;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.sk89q.worldguard.bukkit.WorldGuardPlugin;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

import standin.ModelServer;

/**
 * The server's part in the tests: a stand-in server with one world, one player and WorldGuard,
 * AIConstructor enabled from its plugin.yml, and the model stand-in on a free loopback port.
 */
final class Host {

    static final ModelServer MODELS = ModelServer.start(0);

    final Server server = new Server();
    final World world = server.createWorld("world");
    final Player player = server.addPlayer("Alex", new Location(world, 0.5, 64, 0.5));
    final File folder;
    AIConstructor plugin;

    /** A server whose plugin folder is still empty; {@link #enable()} starts the plugin. */
    Host(Path folder) {
        this.folder = folder.toFile();
        WorldGuardPlugin.install(server);
    }

    /** The shipped config.yml pointed at the model stand-in, no cooldown, then these changes. */
    static Host ready(Path folder, Object... changes) {
        Host host = new Host(folder);
        try (var in = new InputStreamReader(Host.class.getResourceAsStream("/config.yml"),
                StandardCharsets.UTF_8)) {
            FileConfiguration cfg = YamlConfiguration.loadConfiguration(in);
            cfg.set("provider.api-key", ModelServer.KEY);
            cfg.set("provider.base-url", MODELS.baseUrl());
            cfg.set("provider.retry-delay-seconds", 0);
            cfg.set("limits.cooldown-seconds", 0);
            for (int i = 0; i < changes.length; i += 2) {
                cfg.set((String) changes[i], changes[i + 1]);
            }
            cfg.save(new File(host.folder, "config.yml"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        host.enable();
        return host;
    }

    void enable() {
        plugin = (AIConstructor) server.loadPlugin(folder);
    }

    /** Changes config.yml and reloads the plugin, as an admin would. */
    void reconfigure(Object... changes) throws IOException {
        for (int i = 0; i < changes.length; i += 2) {
            plugin.getConfig().set((String) changes[i], changes[i + 1]);
        }
        plugin.getConfig().save(new File(folder, "config.yml"));
        plugin.reloadAll();
    }

    /** The player types the line; returns the first chat line after it that contains text. */
    String type(String line, String text) {
        int before = player.chat.size();
        assertTrue(server.dispatchCommand(player, line), line);
        tickUntil(() -> chatAfter(before, text) != null);
        return chatAfter(before, text);
    }

    /** Generates a preview and returns its summary. */
    String preview(String prompt) {
        return type("aibuild " + prompt, "Preview of");
    }

    /** Confirms the preview and ticks until the build is placed. */
    void confirm() {
        type("aibuild confirm", "Done:");
    }

    /** Steps the server (sleeping a little between ticks) until the condition holds. */
    void tickUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("Timed out; the player saw " + player.chat);
            }
            server.getScheduler().tick();
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    void ticks(int n) {
        for (int i = 0; i < n; i++) {
            server.getScheduler().tick();
        }
    }

    private String chatAfter(int index, String text) {
        synchronized (player.chat) {
            return player.chat.subList(index, player.chat.size()).stream()
                    .filter(s -> s.contains(text)).findFirst().orElse(null);
        }
    }

    int count(org.bukkit.Material material) {
        return world.countMaterials().getOrDefault(material, 0);
    }
}

package standin;

import com.sk89q.worldguard.WorldGuard;
import com.sk89q.worldguard.bukkit.WorldGuardPlugin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.StreamHandler;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Stand-in console: does the Paper server's part for AIConstructor here, where no server can be
 * had. It starts the model stand-in, one world, one player and the WorldGuard stand-in, enables
 * the plugin from its plugin.yml with its folder at run/plugins/AIConstructor and ticks 20 times a
 * second. Each input line is a command that the player types; "console ..." runs as the console.
 * Host lines: "perm NODE true|false|unset", "region X1 Y1 Z1 X2 Y2 Z2" (a WorldGuard region where
 * placing is denied), "blocks" (the world's blocks by material), "tab LINE" (tab completion) and
 * "quit" (the player leaves). It prints what the player sees and the server log.
 */
public final class Console {

    /** Put in the queue at the end of the input. */
    private static final String END = new String("end");

    private final Server server = new Server();
    private final World world = server.createWorld("world");
    private final Player player = server.addPlayer("Steve", new Location(world, 0.5, 64, 0.5));
    private int chatSeen;
    private int consoleSeen;
    private int soundsSeen;
    private String lastActionBar;
    private String lastParticles;

    public static void main(String[] args) throws Exception {
        Handler log = new StreamHandler(System.out, new Formatter() {
            @Override
            public String format(LogRecord r) {
                return "[log " + r.getLoggerName() + "] " + r.getLevel() + ": " + formatMessage(r)
                        + System.lineSeparator();
            }
        }) {
            @Override
            public synchronized void publish(LogRecord record) {
                super.publish(record);
                flush();
            }

            /** Flushes only: closing would close System.out while Maven still writes to it. */
            @Override
            public synchronized void close() {
                flush();
            }
        };
        Logger root = Logger.getLogger("");
        for (Handler h : root.getHandlers()) {
            root.removeHandler(h);
        }
        root.addHandler(log);

        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18765;
        try (ModelServer models = ModelServer.start(port)) {
            System.out.println("Model stand-in at " + models.baseUrl() + " | key " + ModelServer.KEY
                    + " | models " + ModelServer.MODELS);
            // Photo links (http://...) are answered by the model stand-in, as a proxy would.
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(models.port()));
            new Console().run();
        }
        System.exit(0);
    }

    private void run() throws InterruptedException {
        WorldGuardPlugin.install(server);
        JavaPlugin plugin = server.loadPlugin(new File("run/plugins/AIConstructor"));
        System.out.println("Type what the player types, e.g. aibuild a 4 glass tower");

        BlockingQueue<String> input = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(
                    new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    input.add(line);
                }
            } catch (Exception ignored) {
                // the end of the input, as below
            }
            input.add(END);
        }, "console-input");
        reader.setDaemon(true);
        reader.start();

        // A line is taken once the last one has settled: no async work left and a second passed.
        int quiet = 0;
        while (true) {
            long start = System.nanoTime();
            server.getScheduler().tick();
            show();
            quiet = server.getScheduler().isIdle() ? quiet + 1 : 0;
            if (quiet >= 20 && !input.isEmpty()) {
                String line = input.take();
                if (line == END) {
                    break;
                }
                handle(line.stripLeading());
                quiet = 0;
            }
            long left = 50 - (System.nanoTime() - start) / 1_000_000;
            if (left > 0) {
                Thread.sleep(left);
            }
        }
        server.disablePlugin(plugin);
        show();
    }

    /** Handles one input line; only "tab" keeps the trailing space, as a player presses Tab after it. */
    private void handle(String raw) {
        String line = raw.strip();
        String[] w = line.split("\\s+");
        switch (w[0]) {
            case "" -> { }
            case "perm" -> {
                if (w.length < 3) {
                    System.out.println("usage: perm NODE true|false|unset");
                } else if (w[2].equals("unset")) {
                    player.unsetPermission(w[1]);
                } else {
                    player.setPermission(w[1], Boolean.parseBoolean(w[2]));
                }
            }
            case "region" -> {
                int[] c = new int[6];
                try {
                    for (int i = 0; i < 6; i++) {
                        c[i] = Integer.parseInt(w[i + 1]);
                    }
                } catch (RuntimeException e) {
                    System.out.println("usage: region X1 Y1 Z1 X2 Y2 Z2");
                    return;
                }
                WorldGuard.getInstance().addDeniedRegion(world.getName(), c[0], c[1], c[2], c[3], c[4], c[5]);
            }
            case "blocks" -> System.out.println("[blocks] " + world.countMaterials());
            case "tab" -> System.out.println("[tab] " + server.tabComplete(player, raw.substring(3).stripLeading()));
            case "quit" -> server.quit(player);
            case "console" -> {
                if (!server.dispatchCommand(server.getConsoleSender(), line.substring(7).trim())) {
                    System.out.println("Unknown command.");
                }
            }
            default -> {
                if (!server.dispatchCommand(player, line)) {
                    System.out.println("Unknown command.");
                }
            }
        }
    }

    /** Prints what the player and the console saw since the last tick. */
    private void show() {
        chatSeen = print("[chat] ", player.chat, chatSeen);
        consoleSeen = print("[console] ", server.getConsoleSender().chat, consoleSeen);
        synchronized (player.sounds) {
            for (; soundsSeen < player.sounds.size(); soundsSeen++) {
                System.out.println("[sound] " + player.sounds.get(soundsSeen));
            }
        }
        synchronized (player.actionBars) {
            String bar = player.actionBars.isEmpty() ? null : player.actionBars.getLast();
            if (bar != null && !bar.equals(lastActionBar)) {
                System.out.println("[action bar] " + bar);
                lastActionBar = bar;
            }
        }
        List<double[]> particles;
        synchronized (player.particles) {
            particles = new ArrayList<>(player.particles);
            player.particles.clear();
        }
        if (!particles.isEmpty()) {
            double[] min = particles.getFirst().clone();
            double[] max = particles.getFirst().clone();
            for (double[] p : particles) {
                for (int i = 0; i < 3; i++) {
                    min[i] = Math.min(min[i], p[i]);
                    max[i] = Math.max(max[i], p[i]);
                }
            }
            String summary = String.format("%d particles from (%.0f, %.0f, %.0f) to (%.0f, %.0f, %.0f)",
                    particles.size(), min[0], min[1], min[2], max[0], max[1], max[2]);
            if (!summary.equals(lastParticles)) {
                System.out.println("[particles] " + summary);
                lastParticles = summary;
            }
        }
    }

    private static int print(String tag, List<String> lines, int seen) {
        synchronized (lines) {
            for (; seen < lines.size(); seen++) {
                for (String part : lines.get(seen).split("\n")) {
                    System.out.println(tag + part);
                }
            }
        }
        return seen;
    }
}

/*
 * Runs the plugin the way a server would: commands are dispatched as the player or the console
 * through Host, and results are read from chat, action bar, particles, sounds, the log and world
 * blocks. Each test gets a fresh Host in its own temporary folder, usually from Host.ready with a
 * few config overrides, and the model server Host starts answers the provider calls. Host.type
 * ticks the scheduler until the expected chat text shows up, so most steps both act and wait.
 */
package io.github.cyreria.aiconstructor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sk89q.worldguard.WorldGuard;

import io.github.cyreria.aiconstructor.ai.ProviderException;
import io.github.cyreria.aiconstructor.util.Messages;

import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** One test for each job in shared/JOBS.md, through the plugin as the server runs it. */
class JobsTest {

    @TempDir
    Path dir;

    @Test
    void startWritesFilesRegistersTheCommandAndDisableStops() {
        // The plugin's startup lines are captured from the "AIConstructor" logger.
        List<String> log = new ArrayList<>();
        Logger logger = Logger.getLogger("AIConstructor");
        Handler handler = new Handler() {
            @Override public void publish(LogRecord r) { log.add(r.getLevel() + " " + r.getMessage()); }
            @Override public void flush() { }
            @Override public void close() { }
        };
        // Loggers are shared across the JVM, so the handler is removed in finally to keep it from
        // collecting other tests' output.
        logger.addHandler(handler);
        try {
            // Built without Host.ready, so no config.yml exists yet. The plugin writes its
            // defaults, which have no API key, and generation answers "not set up yet".
            Host host = new Host(dir);
            host.enable();
            assertTrue(Files.exists(dir.resolve("config.yml")));
            assertTrue(Files.exists(dir.resolve("system_prompt.txt")));
            assertTrue(log.contains("INFO Provider: Gemini | models: [gemini-2.5-flash, gemini-2.5-flash-lite]"), log.toString());
            assertTrue(log.stream().anyMatch(l -> l.startsWith("WARNING No API key configured")), log.toString());
            host.type("aibuild a house", "not set up yet");
        } finally {
            logger.removeHandler(handler);
        }
        // A second plugin in a subfolder, configured with a key, so a preview is actually pending
        // when the plugin is disabled.
        Host host = Host.ready(dir.resolve("second"));
        host.preview("a 2 cube");
        host.server.disablePlugin(host.plugin);
        // Disabling the plugin drops the pending preview.
        assertNull(host.plugin.builds().getPending(host.player.getUniqueId()));
    }

    @Test
    void textBuildShowsPreviewAndRefusesBadPlans() {
        // A 3 cube has 27 blocks and passes the limit of 30; a 4 cube has 64 and is refused.
        Host host = Host.ready(dir, "limits.max-blocks", 30);
        String summary = host.preview("a 3 oak_planks cube");
        assertTrue(summary.contains("Preview of a 3 oak_planks cube: 3x3x3, 27 blocks, parts 1/1."), summary);
        assertTrue(summary.contains("Materials: oak_planks x27"), summary);
        assertTrue(summary.contains("it expires in 180 seconds"), summary);
        host.ticks(1);
        // The outline wraps the blocks x -1..1, y 64..66, z 3..5.
        double[] min = {99, 99, 99};
        double[] max = {-99, -99, -99};
        for (double[] p : host.player.particles) {
            for (int i = 0; i < 3; i++) {
                min[i] = Math.min(min[i], p[i]);
                max[i] = Math.max(max[i], p[i]);
            }
        }
        // The maximum is one past the last block on each axis (1→2, 64..66→67, 5→6) because the
        // outline follows the blocks' outer faces.
        assertEquals(List.of(-1.0, 64.0, 3.0, 2.0, 67.0, 6.0), List.of(min[0], min[1], min[2], max[0], max[1], max[2]));

        host.type("aibuild a 4 cube", "That build has 64 blocks, more than the limit of 30.");
        // When every block is left out, the plan has nothing to place and is refused.
        host.type("aibuild a 3 tnt cube", "no blocks that can be placed");
        // The unknown block name gives a plan with two parts, and the preview still opens on part
        // 1/2.
        assertTrue(host.preview("a 2 stone cube minecraft:unobtanium").contains("parts 1/2"));
        host.type("aibuild status", "Builds today");
        // The left-out name reaches the player as its own chat line.
        assertTrue(host.player.chat.contains("Blocks the AI named that were left out: unobtanium"));
    }

    @Test
    void photoBuildSendsTheDownloadedImage() {
        Host host = Host.ready(dir);
        // These JVM-wide proxy properties point plain-http traffic at the model server's port.
        // Downloads from photos.example can then be answered locally if the downloader honours the
        // JDK proxy settings.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(Host.MODELS.port()));
        try {
            // "foto" is accepted as an alias of photo.
            String summary = host.type("aibuild foto http://photos.example/house.png a house", "Preview of");
            assertTrue(summary.matches("(?s).*Preview of image/png image of \\d+ bytes: a house: 5x5x5.*"), summary);
            // A link to a loopback address is refused before any download.
            host.type("aibuild photo http://127.0.0.1/house.png", "That address is not allowed.");
            host.type("aibuild photo", "Usage: /aibuild photo <link> [description]");
            host.player.setPermission("aiconstructor.photo", false);
            host.type("aibuild photo http://photos.example/house.png", "You do not have permission");
            host.player.unsetPermission("aiconstructor.photo");
            // With vision turned off in the live config, photo builds are refused even though the
            // player has permission.
            host.plugin.getConfig().set("provider.vision", false);
            host.type("aibuild photo http://photos.example/house.png", "cannot see photos");
        } finally {
            // They are cleared so later tests in the same JVM do not go through the proxy.
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
    }

    @Test
    void confirmPlacesTheBuildAroundTileEntities() {
        Host host = Host.ready(dir);
        // The chest goes where the bottom front corner of the 2 cube will land.
        host.world.getBlockAt(0, 64, 3).setBlockData(Bukkit.createBlockData("minecraft:chest"), false);
        host.preview("a 2 glass cube");
        host.confirm();
        // A 2 cube is 8 blocks: 7 are replaced and the chest is kept.
        assertTrue(host.player.chat.contains("[AIConstructor] Done: a 2 glass cube placed (7 blocks changed, 1 protected blocks kept)."),
                host.player.chat.toString());
        assertEquals(7, host.count(Material.GLASS));
        assertEquals(Material.CHEST, host.world.getBlockAt(0, 64, 3).getType());
        assertEquals(Material.GLASS, host.world.getBlockAt(1, 65, 4).getType());
        // The action bar counts the kept block as done, so it reaches 8/8.
        assertEquals("Building a 2 glass cube: 100% (8/8)", host.player.actionBars.getLast());
        assertEquals(List.of(Sound.BLOCK_NOTE_BLOCK_CHIME), host.player.sounds);
    }

    @Test
    void cancelDropsThePreviewOrStopsPlacing() {
        // One block per tick makes the progress of the placement countable.
        Host host = Host.ready(dir, "limits.blocks-per-tick", 1);
        host.type("aibuild cancel", "There is nothing to cancel.");
        host.preview("a 3 cube");
        host.type("aibuild cancel", "Preview cancelled.");
        // Cancelling a preview also removes it, so confirm has nothing to place.
        host.type("aibuild confirm", "no build waiting");

        host.preview("a 3 cube");
        host.server.dispatchCommand(host.player, "aibuild confirm");
        host.ticks(3);
        host.type("aibuild cancel", "Placement stopped.");
        host.ticks(5);
        // Only the three blocks placed in three ticks remain, and the five later ticks place
        // nothing. With no block named, the cube is stone.
        assertEquals(3, host.count(Material.STONE));
        // A stopped placement can still be undone, and undo removes just the blocks it placed.
        host.type("aibuild undo", "Undoing a 3 cube");
        host.tickUntil(() -> host.count(Material.STONE) == 0);
    }

    @Test
    void undoRestoresWhatTheBuildReplaced() {
        Host host = Host.ready(dir, "limits.blocks-per-tick", 10);
        host.type("aibuild undo", "There is nothing to undo.");
        host.world.getBlockAt(1, 64, 3).setBlockData(Bukkit.createBlockData("oak_planks"), false);
        host.preview("a 3 glass cube");
        host.server.dispatchCommand(host.player, "aibuild confirm");
        // At 10 blocks per tick, the 27-block cube needs three ticks, so it is still placing after
        // one.
        host.ticks(1);
        host.type("aibuild undo", "Wait until the current build is placed");
        host.tickUntil(() -> host.count(Material.GLASS) == 27);
        host.type("aibuild status", "Undo: 1");
        host.type("aibuild undo", "Undoing a 3 glass cube");
        host.tickUntil(() -> host.count(Material.GLASS) == 0);
        // Undo restores the plank that the glass replaced, not air.
        assertEquals(Material.OAK_PLANKS, host.world.getBlockAt(1, 64, 3).getType());
        host.type("aibuild undo", "There is nothing to undo.");
    }

    @Test
    void statusShowsLimitsStateAndProvider() {
        Host host = Host.ready(dir);
        // The first status line counts builds against the daily limit and undo entries; the last
        // names the provider and its models in order.
        assertEquals("[AIConstructor] Builds today: 0/10  Undo: 0\nGenerating: no  Placing: no  Waiting: none\n"
                + "AI: Gemini (gemini-2.5-flash, gemini-2.5-flash-lite)", host.type("aibuild status", "Builds"));
        // Dispatched without waiting, so the next status sees generation still running.
        host.server.dispatchCommand(host.player, "aibuild a 2 cube");
        assertTrue(host.type("aibuild status", "Builds").contains("Generating: yes"));
        host.tickUntil(() -> host.plugin.builds().getPending(host.player.getUniqueId()) != null);
        host.player.setPermission("aiconstructor.bypass.limits", true);
        String status = host.type("aibuild status", "Builds");
        // With the bypass permission, the quota is shown as unlimited, and the finished preview is
        // listed by its prompt.
        assertTrue(status.contains("Builds today: 1/unlimited") && status.contains("Waiting: a 2 cube"), status);
    }

    @Test
    void reloadRereadsTheConfigForAdminsAndTheConsole() throws IOException {
        Host host = Host.ready(dir);
        // The player lacks the admin permission, but the console reloads without it.
        host.type("aibuild reload", "You do not have permission");
        ConsoleCommandSender console = host.server.getConsoleSender();
        host.server.dispatchCommand(console, "aibuild reload");
        assertEquals(List.of("[AIConstructor] Configuration, prompt and messages reloaded."), console.chat);

        Path config = dir.resolve("config.yml");
        // The file on disk is edited, not the loaded config, so only a reload can pick up the
        // provider change.
        Files.writeString(config, Files.readString(config).replace("type: gemini", "type: ollama"));
        host.player.setPermission("aiconstructor.admin", true);
        // "recargar" is a reload alias, now allowed through aiconstructor.admin.
        host.type("aibuild recargar", "reloaded");
        // The model list is unchanged, and the Ollama name carries the base URL.
        assertTrue(host.type("aibuild status", "AI:").endsWith("AI: Ollama (" + Host.MODELS.baseUrl()
                + ") (gemini-2.5-flash, gemini-2.5-flash-lite)"));
    }

    @Test
    void helpCompletionAndSpanishAliases() {
        Host host = Host.ready(dir);
        assertTrue(host.type("aibuild", "AIConstructor").contains("/aibuild confirm place the previewed build"));
        // Completion keeps the order of the subcommand list and keeps only matching entries.
        assertEquals(List.of("confirm", "cancel"), host.server.tabComplete(host.player, "aibuild c"));
        assertEquals(List.of("photo", "confirm", "cancel", "undo", "status", "reload"),
                host.server.tabComplete(host.player, "aibuild "));
        host.type("aibuild confirmar", "no build waiting");
        host.type("aibuild cancelar", "nothing to cancel");
        host.type("aibuild deshacer", "nothing to undo");
        // Subcommands are matched regardless of case.
        host.type("aibuild ESTADO", "Builds today");
        host.server.dispatchCommand(host.server.getConsoleSender(), "aibuild status");
        // Status needs a player, so the console gets a refusal instead.
        assertEquals(List.of("[AIConstructor] Only players can do that."), host.server.getConsoleSender().chat);
    }

    @Test
    void limitsCooldownQuotaBusyWorldLengthKeyAndRefund() throws IOException {
        // Cooldown 60 s, two builds a day, prompts of at most 20 characters.
        Host host = Host.ready(dir, "limits.cooldown-seconds", 60, "limits.daily-limit", 2,
                "limits.max-prompt-length", 20);
        host.preview("a 2 cube");
        host.type("aibuild a 2 cube", "Wait 60 more seconds");
        // The cooldown is lowered in the live config only, with no reload.
        host.plugin.getConfig().set("limits.cooldown-seconds", 0);
        host.server.dispatchCommand(host.player, "aibuild a 2 cube");
        // The earlier command is still generating, so this one is refused as busy.
        host.type("aibuild a 2 cube", "still being generated");
        host.tickUntil(() -> !host.plugin.builds().isGenerating(host.player.getUniqueId()));
        // Two previews so far: the second came from the dispatched command.
        host.type("aibuild a 2 cube", "You have used all 2 builds for today.");
        // A limit permission above the configured daily limit raises the quota to 3.
        host.player.setPermission("aiconstructor.limit.3", true);
        host.preview("a 2 cube");
        host.type("aibuild a 2 cube", "You have used all 3 builds for today.");
        host.player.setPermission("aiconstructor.bypass.limits", true);

        // The bypass does not lift the prompt length limit (21 > 20) or the disabled-worlds check.
        host.type("aibuild " + "x".repeat(21), "too long (at most 20 characters)");
        host.plugin.getConfig().set("disabled-worlds", List.of("world"));
        host.type("aibuild a 2 cube", "disabled in this world");
        host.plugin.getConfig().set("disabled-worlds", List.of());

        host.player.unsetPermission("aiconstructor.bypass.limits");
        host.player.setPermission("aiconstructor.limit.4", true);
        // Only an unknown model is left, so every attempt fails.
        host.reconfigure("provider.models", List.of("nope"));
        host.type("aibuild a 2 cube", "could not be generated: None of the configured models is available");
        // The failed generation is refunded: three builds are counted, not four.
        host.type("aibuild status", "Builds today: 3/4");
        // The placeholder key from the shipped config counts as no key.
        host.reconfigure("provider.api-key", "PASTE_YOUR_KEY_HERE");
        host.type("aibuild a 2 cube", "not set up yet");
    }

    @Test
    void everyProviderTurnsARequestIntoAPlan() throws IOException {
        Host host = Host.ready(dir);
        // Each row holds the provider type, a model the server knows, a base-URL suffix and the
        // name status shows. The OpenAI-compatible provider appends /chat/completions to its base
        // URL, so it gets /v1.
        String[][] providers = {{"gemini", "gemini-2.5-flash", "", "Gemini"},
                {"claude", "claude-sonnet-4-5", "", "Anthropic"}, {"openai", "gpt-4o-mini", "/v1", "OpenAI-compatible"},
                {"ollama", "llama3.2", "", "Ollama"}};
        for (String[] p : providers) {
            // The first model is unknown, so every provider has to fall back to the second.
            host.reconfigure("provider.type", p[0], "provider.models", List.of("nope", p[1]),
                    "provider.base-url", Host.MODELS.baseUrl() + p[2]);
            assertTrue(host.preview("a 2 " + p[0] + " cube").contains("Preview of a 2 " + p[0] + " cube: 2x2x2"));
            assertTrue(host.player.chat.contains("nope failed: the model is not available."));
            // The second attempt goes to the second model. The count of six is taken from the
            // action bar, not from this test.
            assertEquals("Asking " + p[1] + " (attempt 2/6)", host.player.actionBars.getLast());
            assertTrue(host.type("aibuild status", "AI:").contains("AI: " + p[3]));
            // Chat is cleared so the next provider's "nope failed" check cannot match an earlier
            // line.
            host.player.chat.clear();
        }
    }

    @Test
    void protectedRegionsRefuseThePreviewUnlessBypassed() {
        Host host = Host.ready(dir);
        // The denied region is (0,64,3) to (1,64,3). A 2 cube in front of the player covers x 0..1
        // and z 3..4 from y 64, so two of its blocks fall inside.
        WorldGuard.getInstance().addDeniedRegion("world", 0, 64, 3, 1, 64, 3);
        host.type("aibuild a 2 cube", "would touch a protected area (2 blocks)");
        // WorldGuard's own region bypass lets the preview through.
        host.player.setPermission("worldguard.region.bypass.world", true);
        host.preview("a 2 cube");
        host.player.setPermission("worldguard.region.bypass.world", false);
        // The plugin's protection bypass works on its own, without WorldGuard's permission.
        host.player.setPermission("aiconstructor.bypass.protection", true);
        host.preview("a 2 cube");
    }

    @Test
    void previewExpiresAndIsLostOnQuit() {
        Host host = Host.ready(dir, "limits.pending-expire-seconds", 1);
        host.preview("a 2 cube");
        // A one-second expiry, so real time passes while the host ticks.
        host.tickUntil(() -> host.player.chat.contains("[AIConstructor] The preview of a 2 cube expired."));
        host.type("aibuild confirm", "no build waiting");
        host.preview("a 2 cube");
        host.server.quit(host.player);
        // Quitting drops the waiting preview at once.
        assertNull(host.plugin.builds().getPending(host.player.getUniqueId()));
    }

    @Test
    void everySentKeyExistsAndUnknownLanguagesFallBackToEnglish() throws IOException {
        // "xx" has no messages file, so the English texts are used.
        Host host = Host.ready(dir, "language", "xx");
        host.type("aibuild", "build anything with AI");
        Messages messages = host.plugin.messages();
        String file = new String(getClass().getResourceAsStream("/messages_en.yml").readAllBytes());
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(new StringReader(file));
        List<String> keys = new ArrayList<>();
        // Each failure reason has a message key made from its lowercased name.
        for (ProviderException.Reason reason : ProviderException.Reason.values()) {
            keys.add("reason-" + reason.name().toLowerCase(Locale.ROOT));
        }
        // Literals on the lines that send a message: keys, or names of placeholders.
        Pattern call = Pattern.compile("(send|sendPlain|component|raw|Denial)\\(");
        // A literal counts when it is lowercase words joined by hyphens.
        Pattern literal = Pattern.compile("\"([a-z]+(-[a-z]+)*)\"");
        // The path is relative to the working directory, so this needs the test to run from the
        // project root.
        try (Stream<Path> files = Files.walk(Path.of("src/main/java"))) {
            for (Path source : files.filter(f -> f.toString().endsWith(".java")).toList()) {
                for (String line : Files.readAllLines(source)) {
                    Matcher m = literal.matcher(line);
                    // The call pattern is re-checked on a fresh matcher each time, so it only asks
                    // whether the line makes a send-style call, while m moves through that line's
                    // literals. Literals that appear as <name> tags in the English file are
                    // placeholder names, not keys.
                    while (call.matcher(line).find() && m.find()) {
                        if (!file.contains("<" + m.group(1) + ">")) {
                            keys.add(m.group(1));
                        }
                    }
                }
            }
        }
        // More than 50 keys shows that the scan actually read the sources, so an empty walk cannot
        // pass the check.
        assertTrue(keys.size() > 50, keys.toString());
        for (String key : keys) {
            assertTrue(yaml.isSet(key), "missing message " + key);
        }
        String plain = PlainTextComponentSerializer.plainText().serialize(
                messages.component("undoing", "name", "<red>x</red>"));
        // A plain value is escaped, so its tags show as text.
        assertEquals("Undoing <red>x</red>...", plain);
        // A Raw value is parsed as markup, so no tag is left in the plain text.
        assertFalse(PlainTextComponentSerializer.plainText().serialize(
                messages.component("undoing", "name", new Messages.Raw("<red>x</red>"))).contains("<"));
    }
}

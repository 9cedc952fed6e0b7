/*
 * Handles a single command whose first word is either a subcommand (English or Spanish alias,
 * mapped by normalize) or the start of a free-text build prompt. Prompts go through generate,
 * which checks limits and player state, marks the player as generating, then downloads any image
 * and generates the plan in an async scheduler task. Progress callbacks and the final result are
 * sent back to the main thread with runTask. There onGenerated clears the generating state,
 * refunds on failure, rasterizes the plan and creates a pending preview that the player later
 * confirms or cancels. Players are carried across threads by UUID and looked up again on the main
 * thread, because they may have left.
 */
package io.github.cyreria.aiconstructor.command;

import io.github.cyreria.aiconstructor.AIConstructor;
import io.github.cyreria.aiconstructor.ai.ImageData;
import io.github.cyreria.aiconstructor.ai.PlanGenerator;
import io.github.cyreria.aiconstructor.ai.ProviderException;
import io.github.cyreria.aiconstructor.build.BuildManager;
import io.github.cyreria.aiconstructor.build.BuildPlan;
import io.github.cyreria.aiconstructor.util.ImageDownloader;
import io.github.cyreria.aiconstructor.util.Messages;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;

/**
 * Single entry point for everything. {@code /<label> <whatever you want>} is all
 * a player has to remember:
 * <ul>
 *   <li>{@code /<label> a dragon sitting and breathing fire}</li>
 *   <li>{@code /<label> photo https://example.com/monster.png a statue of this mob}
 *       — the linked image is sent to the AI along with the prompt</li>
 *   <li>{@code /<label> confirm} / {@code cancel} / {@code undo} / {@code status} / {@code reload}</li>
 * </ul>
 * The AI call runs off the main thread.
 */
public final class AIBuildCommand implements TabExecutor {

    /**
     * Used only for tab completion, so the Spanish aliases are accepted but never suggested.
     */
    private static final List<String> SUBCOMMANDS =
            List.of("photo", "confirm", "cancel", "undo", "status", "reload");

    private final AIConstructor plugin;

    public AIBuildCommand(AIConstructor plugin) {
        this.plugin = plugin;
    }

    private Messages msg() {
        return plugin.messages();
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Any first word that is not a known alias becomes "", which falls through to the default
        // prompt branch; an empty argument list is caught separately before the switch.
        String sub = args.length == 0 ? "" : normalize(args[0]);

        // Handled before the Player check so the console can reload too.
        if (sub.equals("reload")) {
            if (!sender.hasPermission("aiconstructor.admin")) {
                msg().send(sender, "no-permission");
                return true;
            }
            plugin.reloadAll();
            msg().send(sender, "reload-done");
            return true;
        }

        if (!(sender instanceof Player player)) {
            msg().send(sender, "players-only");
            return true;
        }
        if (!player.hasPermission("aiconstructor.use")) {
            msg().send(player, "no-permission");
            return true;
        }
        if (args.length == 0) {
            msg().sendPlain(player, "help", "label", label);
            return true;
        }

        BuildManager builds = plugin.builds();
        UUID id = player.getUniqueId();

        switch (sub) {
            case "confirm" -> {
                if (!builds.confirm(player)) {
                    msg().send(player, "nothing-pending");
                }
            }
            case "cancel" -> {
                // Only one action per call: a running placement is stopped first, and a pending
                // preview is discarded only when nothing is being placed.
                if (builds.stopRunning(id)) {
                    msg().send(player, "placement-stopped");
                } else if (builds.cancelPending(id)) {
                    msg().send(player, "preview-cancelled");
                } else {
                    msg().send(player, "nothing-to-cancel");
                }
            }
            case "undo" -> {
                // Undo is refused while a placement is still running.
                if (builds.isRunning(id)) {
                    msg().send(player, "undo-running");
                    return true;
                }
                String name = builds.undo(player);
                if (name == null) {
                    msg().send(player, "nothing-to-undo");
                } else {
                    msg().send(player, "undoing", "name", name);
                }
            }
            case "status" -> status(player);
            case "photo" -> {
                if (!player.hasPermission("aiconstructor.photo")) {
                    msg().send(player, "no-permission");
                    return true;
                }
                // A missing provider.vision setting counts as enabled.
                if (!plugin.getConfig().getBoolean("provider.vision", true)) {
                    msg().send(player, "photo-unsupported");
                    return true;
                }
                if (args.length < 2) {
                    msg().send(player, "photo-usage", "label", label);
                    return true;
                }
                // The first argument after "photo" is the image link; the rest of the line is the prompt.
                String prompt = String.join(" ", Arrays.copyOfRange(args, 2, args.length));
                generate(player, prompt, args[1]);
            }
            // The whole line is the prompt, first word included, so a prompt whose first word
            // happens to be an alias such as "cancel" runs that subcommand instead.
            default -> generate(player, String.join(" ", args), null);
        }
        return true;
    }

    /** Maps Spanish aliases onto the canonical English subcommands. */
    private static String normalize(String sub) {
        // Locale.ROOT keeps case folding independent of the server's default locale.
        return switch (sub.toLowerCase(Locale.ROOT)) {
            case "confirmar", "confirm" -> "confirm";
            case "cancelar", "cancel" -> "cancel";
            case "deshacer", "undo" -> "undo";
            case "estado", "status" -> "status";
            case "recargar", "reload" -> "reload";
            case "foto", "photo" -> "photo";
            default -> ""; // anything else is treated as a prompt
        };
    }

    /**
     * The cheap config checks run first, then BuildManager's own denial check. startGenerating is
     * reached only when all of them pass, and it is paired with the finishGenerating call in
     * onGenerated.
     */
    private void generate(Player player, String prompt, String imageUrl) {
        int maxLength = plugin.getConfig().getInt("limits.max-prompt-length", 500);
        // Only the prompt text is measured; the image link is not counted.
        if (prompt.length() > maxLength) {
            msg().send(player, "prompt-too-long", "max", maxLength);
            return;
        }
        if (plugin.getConfig().getStringList("disabled-worlds").contains(player.getWorld().getName())) {
            msg().send(player, "world-disabled");
            return;
        }
        if (!plugin.isProviderConfigured()) {
            msg().send(player, "missing-key");
            return;
        }
        BuildManager builds = plugin.builds();
        BuildManager.Denial denial = builds.checkCanGenerate(player);
        if (denial != null) {
            msg().send(player, denial.key(), denial.args());
            return;
        }

        builds.startGenerating(player);
        UUID id = player.getUniqueId();
        msg().send(player, imageUrl != null ? "thinking-photo" : "thinking");

        PlanGenerator generator = plugin.generator();
        // Read here on the main thread and captured, so the worker never reads the config itself.
        int maxImageMb = plugin.getConfig().getInt("limits.max-image-mb", 8);

        // Progress reports come from the worker thread; hop back to the main thread for chat.
        PlanGenerator.Progress progress = new PlanGenerator.Progress() {
            @Override
            public void trying(String model, int attempt, int totalAttempts) {
                onMain(id, p -> p.sendActionBar(
                        msg().component("trying", "model", model, "attempt", attempt, "total", totalAttempts)));
            }

            @Override
            public void failed(String model, ProviderException.Reason reason) {
                // The message key is built from the enum constant's name in lower case, so a
                // constant named FOO looks up "reason-foo".
                String reasonText = msg().raw("reason-" + reason.name().toLowerCase(Locale.ROOT));
                onMain(id, p -> msg().sendPlain(p, "attempt-failed", "model", model, "reason", reasonText));
            }
        };

        // Captured on the main thread so the worker's log line does not need the Player object.
        String who = player.getName();
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            PlanGenerator.Result result = null;
            String failure = null;
            try {
                // A download error throws the same GenerationException as generation, so a bad
                // link ends up as an ordinary failure message.
                ImageData image = imageUrl == null ? null : ImageDownloader.download(imageUrl, maxImageMb);
                result = generator.generate(prompt, image, progress);
            } catch (PlanGenerator.GenerationException e) {
                failure = e.getMessage();
            } catch (InterruptedException e) {
                // Restores the interrupt flag that catching InterruptedException clears.
                Thread.currentThread().interrupt();
                failure = "Interrupted.";
            } catch (RuntimeException e) {
                // Safety net so onGenerated always runs on the main thread.
                plugin.getLogger().warning("Unexpected error generating for " + who + ": " + e);
                failure = "Unexpected error: " + e.getMessage();
            }
            // Effectively final copies are needed for capture by the lambda below. When no
            // exception is caught, failure is null and result holds the generator's return value.
            PlanGenerator.Result finalResult = result;
            String finalFailure = failure;
            Bukkit.getScheduler().runTask(plugin, () -> onGenerated(id, prompt, finalResult, finalFailure));
        });
    }

    /**
     * The player is looked up by UUID inside the main-thread task, and the action is skipped if
     * they are offline by then.
     */
    private void onMain(UUID id, Consumer<Player> action) {
        Bukkit.getScheduler().runTask(plugin, () -> {
            Player p = Bukkit.getPlayer(id);
            if (p != null) {
                action.accept(p);
            }
        });
    }

    private void onGenerated(UUID id, String prompt, PlanGenerator.Result result, String failure) {
        BuildManager builds = plugin.builds();
        // Done first so the generating state is cleared even when the player has logged off or the
        // plan is rejected below.
        builds.finishGenerating(id);
        Player player = Bukkit.getPlayer(id);

        if (failure != null) {
            // A refund is given only on generation failure; later rejections such as too many
            // blocks or a protected area do not refund.
            builds.refundGeneration(id);
            if (player != null) {
                msg().send(player, "generation-failed", "error", failure);
                msg().sendPlain(player, "refund-note");
            }
            return;
        }
        if (player == null) {
            return; // Player logged off.
        }

        // Keeps the size within 4..256, so a configured 500 becomes 256 and 2 becomes 4.
        int maxSize = Math.clamp(plugin.getConfig().getInt("limits.max-size", 48), 4, 256);
        BuildPlan plan = BuildPlan.rasterize(result.plan(), maxSize, blockedMaterials());
        int maxBlocks = plugin.getConfig().getInt("limits.max-blocks", 40000);
        // With the default limit of 40000, a plan of 50000 voxels is rejected before any preview
        // is created.
        if (plan.voxels().size() > maxBlocks) {
            msg().send(player, "too-many-blocks", "blocks", plan.voxels().size(), "max", maxBlocks);
            return;
        }

        BuildManager.PendingResult created = builds.createPending(player, plan);
        // Any denied block rejects the whole preview; this is checked before the null pending
        // case.
        if (created.deniedBlocks() > 0) {
            msg().send(player, "protected-area", "blocks", created.deniedBlocks());
            return;
        }
        BuildManager.Pending pending = created.pending();
        if (pending == null) {
            msg().send(player, "no-valid-blocks");
            return;
        }

        plugin.getLogger().info(player.getName() + " generated '" + plan.name() + "' ("
                + pending.blocks.size() + " blocks) with " + result.model()
                + " in " + (result.millis() / 1000.0) + "s. Prompt: " + prompt);

        // The bounds are inclusive, so minX 10 and maxX 19 report a width of 10.
        msg().send(player, "preview",
                "name", plan.name(),
                "sx", pending.maxX - pending.minX + 1,
                "sy", pending.maxY - pending.minY + 1,
                "sz", pending.maxZ - pending.minZ + 1,
                "blocks", pending.blocks.size(),
                "parts", (plan.partsTotal() - plan.partsSkipped()) + "/" + plan.partsTotal(),
                "materials", topMaterials(pending),
                "expire", plugin.getConfig().getLong("limits.pending-expire-seconds", 180L));
        // Rejected block names come from rasterization and are listed after the preview without
        // stopping it.
        if (!plan.rejectedBlocks().isEmpty()) {
            msg().sendPlain(player, "rejected-blocks", "blocks", String.join(", ", plan.rejectedBlocks()));
        }
    }

    /**
     * Counts blocks per material, sorts the counts in descending order and keeps the top five,
     * formatted like "stone x120". Materials with equal counts come out in HashMap order, which is
     * not fixed.
     */
    private static String topMaterials(BuildManager.Pending pending) {
        Map<Material, Integer> count = new HashMap<>();
        for (BuildManager.Placement p : pending.blocks) {
            count.merge(p.data().getMaterial(), 1, Integer::sum);
        }
        return count.entrySet().stream()
                .sorted(Map.Entry.<Material, Integer>comparingByValue().reversed())
                .limit(5)
                .map(e -> e.getKey().getKey().getKey() + " x" + e.getValue())
                .collect(Collectors.joining(", "));
    }

    /**
     * Rebuilt on every call so a reload takes effect at once; names that matchMaterial cannot
     * resolve are skipped silently.
     */
    private Set<Material> blockedMaterials() {
        Set<Material> set = EnumSet.noneOf(Material.class);
        for (String name : plugin.getConfig().getStringList("blocked-blocks")) {
            Material m = Material.matchMaterial(name);
            if (m != null) {
                set.add(m);
            }
        }
        return set;
    }

    private void status(Player player) {
        BuildManager builds = plugin.builds();
        UUID id = player.getUniqueId();
        BuildManager.Pending pending = builds.getPending(id);
        // Integer.MAX_VALUE is shown as unlimited.
        int limit = builds.dailyLimit(player);
        PlanGenerator generator = plugin.generator();
        msg().send(player, "status",
                "used", builds.usedToday(id),
                "limit", (limit == Integer.MAX_VALUE ? msg().raw("unlimited") : String.valueOf(limit)),
                "undo", builds.undoCount(id),
                "generating", msg().raw(builds.isGenerating(id) ? "yes" : "no"),
                "placing", msg().raw(builds.isRunning(id) ? "yes" : "no"),
                "pending", pending == null ? msg().raw("none") : pending.name,
                "provider", generator.provider().name(),
                "models", String.join(", ", generator.models()));
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Only the first argument is completed, by prefix match on the lower-cased input; later
        // arguments get no suggestions.
        if (args.length == 1) {
            String start = args[0].toLowerCase(Locale.ROOT);
            return SUBCOMMANDS.stream().filter(s -> s.startsWith(start)).toList();
        }
        return List.of();
    }
}

package io.github.cyreria.aiconstructor.build;

import io.github.cyreria.aiconstructor.AIConstructor;
import io.github.cyreria.aiconstructor.util.Messages;

import java.time.LocalDate;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.TileState;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.structure.StructureRotation;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.permissions.PermissionAttachmentInfo;
import org.bukkit.scheduler.BukkitTask;

/**
 * Places generated builds: centers them on the player, rotates them to face wherever the
 * player is looking, shows a particle preview, checks the area against protection plugins,
 * places the blocks over several ticks, and keeps an undo history.
 */
public final class BuildManager implements Listener {

    /** One block of a placed build: position plus the block data to put there. */
    public record Placement(int x, int y, int z, BlockData data) {}

    /** A generated build waiting for the player to confirm it. */
    public static final class Pending {
        public final String name;
        public final World world;
        public final List<Placement> blocks;
        public final int minX, minY, minZ, maxX, maxY, maxZ;
        final long createdAt = System.currentTimeMillis();
        BukkitTask preview;

        Pending(String name, World world, List<Placement> blocks) {
            this.name = name;
            this.world = world;
            this.blocks = blocks;
            // The bounds are filled from the blocks. createPending only passes a non-empty list.
            int x1 = Integer.MAX_VALUE, y1 = Integer.MAX_VALUE, z1 = Integer.MAX_VALUE;
            int x2 = Integer.MIN_VALUE, y2 = Integer.MIN_VALUE, z2 = Integer.MIN_VALUE;
            for (Placement p : blocks) {
                x1 = Math.min(x1, p.x()); y1 = Math.min(y1, p.y()); z1 = Math.min(z1, p.z());
                x2 = Math.max(x2, p.x()); y2 = Math.max(y2, p.y()); z2 = Math.max(z2, p.z());
            }
            minX = x1; minY = y1; minZ = z1; maxX = x2; maxY = y2; maxZ = z2;
        }
    }

    /** Result of trying to set a build up as a preview: created, or refused because protected. */
    public record PendingResult(Pending pending, int deniedBlocks) {}

    /** Why generating was denied. Returned instead of sending messages, so callers choose the wording/placeholders. */
    public record Denial(String key, Object... args) {}

    /** Undo record: what was at each changed block before the build. */
    record UndoRecord(String name, World world, List<Placement> originals) {}

    /**
     * Pairs the placing task with its undo record, so stopping early can still save what was
     * placed.
     */
    record Running(BukkitTask task, UndoRecord record) {}

    private final AIConstructor plugin;

    private final Set<UUID> generating = new HashSet<>();
    private final Map<UUID, Pending> pending = new HashMap<>();
    private final Map<UUID, Running> running = new HashMap<>();
    private final Map<UUID, Deque<UndoRecord>> history = new HashMap<>();

    private final Map<UUID, Long> lastGeneration = new HashMap<>();
    private final Map<UUID, Integer> dailyCount = new HashMap<>();
    private LocalDate countDay = LocalDate.now();

    private ProtectionHook protection = ProtectionHook.NONE;

    public BuildManager(AIConstructor plugin) {
        this.plugin = plugin;
    }

    /** (Re)detects installed protection plugins. */
    public void reload() {
        // Reset first, so turning the setting off or a failed hook leaves no earlier hook active.
        protection = ProtectionHook.NONE;
        if (plugin.getConfig().getBoolean("protection.worldguard", true)
                && Bukkit.getPluginManager().isPluginEnabled("WorldGuard")) {
            try {
                protection = new WorldGuardHook();
                plugin.getLogger().info("WorldGuard found: builds will respect regions.");
            } catch (LinkageError e) {
                plugin.getLogger().warning("Could not hook into WorldGuard: " + e);
            }
        }
    }

    private Messages messages() { return plugin.messages(); }

    // ---- generation limits ------------------------------------------------------------

    /**
     * Checks whether this player may generate a new build right now.
     * @return null if allowed, otherwise a {@link Denial} message (not sent — the caller sends it).
     */
    public Denial checkCanGenerate(Player player) {
        UUID id = player.getUniqueId();
        if (generating.contains(id)) {
            return new Denial("busy-generating");
        }
        if (running.containsKey(id)) {
            return new Denial("busy-placing");
        }
        // The bypass skips the cooldown and quota but not the busy checks above.
        if (player.hasPermission("aiconstructor.bypass.limits")) {
            return null;
        }
        long cooldownMs = plugin.getConfig().getLong("limits.cooldown-seconds", 30) * 1000L;
        Long last = lastGeneration.get(id);
        if (last != null && System.currentTimeMillis() - last < cooldownMs) {
            // Rounds the remaining time up so a blocked player never sees 0 seconds. With a 30000
            // ms cooldown and 12001 ms elapsed, 17999 ms remain and (17999 + 999) / 1000 gives 18.
            long left = (cooldownMs - (System.currentTimeMillis() - last) + 999) / 1000;
            return new Denial("cooldown", "seconds", left);
        }
        int limit = dailyLimit(player);
        if (usedToday(id) >= limit) {
            return new Denial("daily-limit", "limit", limit);
        }
        return null;
    }

    /** The player's daily build quota (highest aiconstructor.limit.N permission wins). */
    public int dailyLimit(Player player) {
        if (player.hasPermission("aiconstructor.bypass.limits")) {
            return Integer.MAX_VALUE;
        }
        int limit = plugin.getConfig().getInt("limits.daily-limit", 10);
        for (PermissionAttachmentInfo perm : player.getEffectivePermissions()) {
            String node = perm.getPermission();
            if (perm.getValue() && node.startsWith("aiconstructor.limit.")) {
                try {
                    // The config value acts as a floor. With a default of 10, limit.5 still gives
                    // 10 and limit.25 gives 25.
                    limit = Math.max(limit, Integer.parseInt(node.substring("aiconstructor.limit.".length())));
                } catch (NumberFormatException ignored) {
                    // malformed permission node, ignore
                }
            }
        }
        return limit;
    }

    /** Marks the player as generating and counts it against today's quota. */
    public void startGenerating(Player player) {
        UUID id = player.getUniqueId();
        generating.add(id);
        // Counted when generation starts. refundGeneration takes it back if needed.
        lastGeneration.put(id, System.currentTimeMillis());
        rollDay();
        dailyCount.merge(id, 1, Integer::sum);
    }

    /** Gives a generation back: takes it off today's count and clears the cooldown. */
    public void refundGeneration(UUID id) {
        // Returning null from computeIfPresent removes the entry, so a count of 1 drops back to
        // the default of 0 and never goes negative.
        dailyCount.computeIfPresent(id, (k, v) -> v > 1 ? v - 1 : null);
        lastGeneration.remove(id);
    }

    public void finishGenerating(UUID id) {
        generating.remove(id);
    }

    /** Generations the player already used today. */
    public int usedToday(UUID id) {
        rollDay();
        return dailyCount.getOrDefault(id, 0);
    }

    private void rollDay() {
        // The quota resets when the server's local date changes. This is checked only when counts
        // are read or added.
        if (!LocalDate.now().equals(countDay)) {
            countDay = LocalDate.now();
            dailyCount.clear();
        }
    }

    public boolean isGenerating(UUID id) {
        return generating.contains(id);
    }

    // ---- preview ----------------------------------------------------------------------

    /**
     * Turns a plan into a pending build: centers on the player, rotates to face the player,
     * drops blocks outside the build height, checks protection, and starts the particle preview.
     */
    public PendingResult createPending(Player player, BuildPlan plan) {
        // Only one pending build per player. Any earlier one and its preview are dropped first.
        cancelPending(player.getUniqueId());

        Map<Long, BlockData> voxels = plan.voxels();
        if (voxels.isEmpty()) {
            // A null pending with 0 denied means there was nothing to place. A positive count
            // means protection refused the build.
            return new PendingResult(null, 0);
        }

        // footprint center of the build
        int minX = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, minY = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
        for (long k : voxels.keySet()) {
            minX = Math.min(minX, BuildPlan.kx(k));
            maxX = Math.max(maxX, BuildPlan.kx(k));
            minY = Math.min(minY, BuildPlan.ky(k));
            minZ = Math.min(minZ, BuildPlan.kz(k));
        }
        double centerX = (minX + maxX) / 2.0;

        // rotation: the build's local +Z points where the player is facing
        StructureRotation rotation = switch (player.getFacing()) {
            case WEST -> StructureRotation.CLOCKWISE_90;
            case NORTH -> StructureRotation.CLOCKWISE_180;
            case EAST -> StructureRotation.COUNTERCLOCKWISE_90;
            default -> StructureRotation.NONE;
        };

        Location feet = player.getLocation();
        int ox = feet.getBlockX();
        int oy = feet.getBlockY();
        int oz = feet.getBlockZ();

        World world = player.getWorld();
        int minWorldY = world.getMinHeight();
        int maxWorldY = world.getMaxHeight() - 1;

        List<Placement> blocks = new ArrayList<>(voxels.size());
        for (Map.Entry<Long, BlockData> e : voxels.entrySet()) {
            long k = e.getKey();
            // Math.round rounds halves upward. For minX 0 and maxX 5 the center is 2.5, so x 0
            // maps to -2 and x 5 maps to 3. Distinct x values still stay distinct, because every x
            // is shifted by the same amount.
            int lx = (int) Math.round(BuildPlan.kx(k) - centerX);
            int lz = BuildPlan.kz(k) - minZ + 3;       // starts 3 blocks ahead of the player
            // Uses the same rotation as the block data below, so directional blocks stay aligned
            // with the turned layout.
            int[] rotated = rotate(lx, lz, rotation);
            int wy = oy + (BuildPlan.ky(k) - minY);    // lowest layer at the player's feet level
            if (wy < minWorldY || wy > maxWorldY) {
                continue;                              // outside the world's build height: drop the block
            }
            // rotate() changes the BlockData in place. Cloning keeps the plan's own voxel data
            // unrotated.
            BlockData data = e.getValue().clone();
            if (rotation != StructureRotation.NONE) {
                data.rotate(rotation);
            }
            blocks.add(new Placement(ox + rotated[0], wy, oz + rotated[1], data));
        }
        // Every block fell outside the build height. This gives the same result as an empty plan,
        // with deniedBlocks 0.
        if (blocks.isEmpty()) {
            return new PendingResult(null, 0);
        }

        // Protection is checked before anything is stored, so a refused build leaves no pending
        // entry and no preview.
        if (!player.hasPermission("aiconstructor.bypass.protection")) {
            int denied = protection.countDenied(player, world, blocks);
            if (denied > 0) {
                return new PendingResult(null, denied);
            }
        }

        // bottom-up placement order
        blocks.sort(Comparator.comparingInt(Placement::y)
                .thenComparingInt(Placement::z).thenComparingInt(Placement::x));

        Pending p = new Pending(plan.name(), world, blocks);
        UUID id = player.getUniqueId();
        pending.put(id, p);

        long expireMs = plugin.getConfig().getLong("limits.pending-expire-seconds", 180) * 1000L;
        // Runs every 10 ticks. The identity check against pending stops a preview whose build was
        // replaced or cancelled. p.preview is already assigned when the first run happens, because
        // scheduler tasks never run inside runTaskTimer.
        p.preview = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            Player online = Bukkit.getPlayer(id);
            // An offline player's task only stops itself here. The map entry is removed by onQuit.
            if (online == null || pending.get(id) != p) {
                p.preview.cancel();
                return;
            }
            if (System.currentTimeMillis() - p.createdAt > expireMs) {
                cancelPending(id);
                messages().send(online, "preview-expired", "name", p.name);
                return;
            }
            drawOutline(online, p);
        }, 0L, 10L);

        return new PendingResult(p, 0);
    }

    private static int[] rotate(int x, int z, StructureRotation rotation) {
        return switch (rotation) {
            case CLOCKWISE_90 -> new int[]{-z, x};
            case CLOCKWISE_180 -> new int[]{-x, -z};
            case COUNTERCLOCKWISE_90 -> new int[]{z, -x};
            default -> new int[]{x, z};
        };
    }

    /** Draws the build's bounding box with end-rod particles for the player. */
    private static void drawOutline(Player player, Pending p) {
        if (!player.getWorld().equals(p.world)) {
            return;
        }
        double x1 = p.minX, y1 = p.minY, z1 = p.minZ;
        // Adds 1 because a block at coordinate n fills n to n+1, so the box wraps whole blocks.
        double x2 = p.maxX + 1, y2 = p.maxY + 1, z2 = p.maxZ + 1;
        double[][] c = {{x1, z1}, {x2, z1}, {x2, z2}, {x1, z2}};
        for (int i = 0; i < 4; i++) {
            double[] a = c[i];
            double[] b = c[(i + 1) % 4];
            edge(player, a[0], y1, a[1], b[0], y1, b[1]);   // bottom
            edge(player, a[0], y2, a[1], b[0], y2, b[1]);   // top
            edge(player, a[0], y1, a[1], a[0], y2, a[1]);   // vertical
        }
    }

    private static void edge(Player player, double x1, double y1, double z1, double x2, double y2, double z2) {
        double len = Math.max(Math.abs(x2 - x1), Math.max(Math.abs(y2 - y1), Math.abs(z2 - z1)));
        // At least one step, so a zero-length edge does not divide by zero. A 4-block edge gets 5
        // particles, one at each end included.
        int steps = Math.max(1, (int) Math.ceil(len));
        for (int i = 0; i <= steps; i++) {
            double t = (double) i / steps;
            player.spawnParticle(Particle.END_ROD,
                    x1 + (x2 - x1) * t, y1 + (y2 - y1) * t, z1 + (z2 - z1) * t,
                    1, 0, 0, 0, 0);
        }
    }

    /** Cancels a pending build (preview stops, build is forgotten). */
    public boolean cancelPending(UUID id) {
        Pending p = pending.remove(id);
        if (p == null) {
            return false;
        }
        if (p.preview != null) {
            p.preview.cancel();
        }
        return true;
    }

    public Pending getPending(UUID id) {
        return pending.get(id);
    }

    // ---- placement --------------------------------------------------------------------

    /** Places the pending build. Returns true if it was accepted. */
    public boolean confirm(Player player) {
        UUID id = player.getUniqueId();
        Pending p = pending.get(id);
        if (p == null) {
            return false;
        }
        // Removes the pending build before placing it, so a second confirm finds nothing and
        // returns false.
        cancelPending(id);

        // Clamped to at least 1 so a zero or negative setting cannot leave the task stuck.
        int perTick = Math.max(1, plugin.getConfig().getInt("limits.blocks-per-tick", 150));
        List<Placement> originals = new ArrayList<>();
        UndoRecord record = new UndoRecord(p.name, p.world, originals);
        int total = p.blocks.size();
        // Arrays give the lambda counters it can change across ticks.
        final int[] index = {0};
        final int[] skipped = {0};

        BukkitTask task = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            int end = Math.min(total, index[0] + perTick);
            while (index[0] < end) {
                Placement pl = p.blocks.get(index[0]);
                Block block = p.world.getBlockAt(pl.x(), pl.y(), pl.z());
                Material current = block.getType();
                // Never overwrite tile-entity blocks (containers, signs, ...)
                if (!current.isAir() && block.getState(false) instanceof TileState) {
                    skipped[0]++;
                } else {
                    BlockData before = block.getBlockData();
                    // Only blocks that actually change are recorded. Undo restores exactly these,
                    // and their count is the "blocks" figure.
                    if (!before.equals(pl.data())) {
                        originals.add(new Placement(pl.x(), pl.y(), pl.z(), before));
                        block.setBlockData(pl.data(), false);   // false = no physics, no cascades
                    }
                }
                index[0]++;
            }
            Player online = Bukkit.getPlayer(id);
            if (online != null) {
                online.sendActionBar(messages().component("build-progress",
                        "name", p.name, "percent", 100L * index[0] / total, "done", index[0], "total", total));
            }
            if (index[0] >= total) {
                // The task removes and cancels its own entry. If stopRunning already removed it,
                // the entry is null and the record was pushed there.
                Running self = running.remove(id);
                if (self != null) {
                    self.task().cancel();
                }
                // Pushed even when nothing changed, so an empty record still takes a history slot.
                pushUndo(id, record);
                if (online != null) {
                    String extra = skipped[0] > 0
                            ? messages().raw("protected-skipped", "count", skipped[0]) : "";
                    messages().send(online, "build-done",
                            "name", p.name, "blocks", originals.size(), "skipped", new Messages.Raw(extra));
                    online.playSound(online.getLocation(), Sound.BLOCK_NOTE_BLOCK_CHIME, 1f, 1.4f);
                }
            }
        }, 1L, 1L);

        // The first run is one tick later, so this entry exists before the task looks for it.
        running.put(id, new Running(task, record));
        return true;
    }

    /** Stops the build currently being placed; already-placed blocks stay in the undo history. */
    public boolean stopRunning(UUID id) {
        Running run = running.remove(id);
        if (run == null) {
            return false;
        }
        run.task().cancel();
        // Keeps the partial record, so the blocks placed so far can still be undone.
        pushUndo(id, run.record());
        return true;
    }

    public boolean isRunning(UUID id) {
        return running.containsKey(id);
    }

    // ---- undo -------------------------------------------------------------------------

    private void pushUndo(UUID id, UndoRecord record) {
        // At least one record is kept. push adds at the head, so the oldest records are trimmed
        // from the tail.
        int max = Math.max(1, plugin.getConfig().getInt("limits.undo-history", 5));
        Deque<UndoRecord> stack = history.computeIfAbsent(id, k -> new ArrayDeque<>());
        stack.push(record);
        while (stack.size() > max) {
            stack.removeLast();
        }
    }

    public int undoCount(UUID id) {
        Deque<UndoRecord> stack = history.get(id);
        return stack == null ? 0 : stack.size();
    }

    /** Undoes the most recent build. Returns its name, or null if there is nothing to undo. */
    public String undo(Player player) {
        Deque<UndoRecord> stack = history.get(player.getUniqueId());
        if (stack == null || stack.isEmpty()) {
            return null;
        }
        UndoRecord record = stack.pop();
        List<Placement> list = record.originals();
        // Undo runs at twice the placement rate.
        int perTick = Math.max(1, plugin.getConfig().getInt("limits.blocks-per-tick", 150)) * 2;
        // Restores in reverse placement order, top layer first.
        final int[] index = {list.size() - 1};
        // task reference is set immediately below
        final BukkitTask[] self = new BukkitTask[1];
        self[0] = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            // Stops after index 0. For 500 records and 300 per tick, the first tick does 499..200
            // and the second does 199..0.
            int end = Math.max(-1, index[0] - perTick);
            while (index[0] > end) {
                Placement p = list.get(index[0]);
                record.world().getBlockAt(p.x(), p.y(), p.z()).setBlockData(p.data(), false);
                index[0]--;
            }
            // An empty record reaches -1 on the first run and cancels at once.
            if (index[0] < 0) {
                self[0].cancel();
            }
        }, 1L, 1L);
        return record.name();
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Drop the unconfirmed build and its preview task when the player leaves
        cancelPending(event.getPlayer().getUniqueId());
    }

    /** On plugin shutdown: running builds stop where they are, previews are cancelled. */
    public void shutdown() {
        // Copies the keys because cancelPending removes entries from the map being looped over.
        for (UUID id : new ArrayList<>(pending.keySet())) {
            cancelPending(id);
        }
        // Builds stopped here are not added to the undo history.
        for (Running run : running.values()) {
            run.task().cancel();
        }
        running.clear();
    }
}

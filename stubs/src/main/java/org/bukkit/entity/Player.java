// Stand-in for Bukkit's Player: a non-op player who records what it sees for the host to read.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Server;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.BlockFace;
import org.bukkit.command.CommandSender;
import org.bukkit.permissions.PermissionAttachmentInfo;

public class Player implements CommandSender {
    /** What the player was sent, as plain text (all lists thread-safe). */
    public final List<String> chat = Collections.synchronizedList(new ArrayList<>());
    public final List<String> actionBars = Collections.synchronizedList(new ArrayList<>());
    public final List<Sound> sounds = Collections.synchronizedList(new ArrayList<>());
    /** {x, y, z} of every particle spawned for the player. */
    public final List<double[]> particles = Collections.synchronizedList(new ArrayList<>());

    private final UUID id = UUID.randomUUID();
    private final Server server;
    private final String name;
    private final Location location;
    private volatile BlockFace facing = BlockFace.SOUTH;
    private final Map<String, Boolean> permissions = new ConcurrentHashMap<>();

    public Player(Server server, String name, Location at) {
        this.server = server;
        this.name = name;
        this.location = new Location(at.getWorld(), at.getX(), at.getY(), at.getZ());
    }

    public UUID getUniqueId() { return id; }

    @Override
    public String getName() { return name; }

    public World getWorld() { return location.getWorld(); }

    public Location getLocation() {
        return new Location(location.getWorld(), location.getX(), location.getY(), location.getZ());
    }

    public BlockFace getFacing() { return facing; }

    /** Host: the direction the player looks (default SOUTH). */
    public void setFacing(BlockFace facing) { this.facing = facing; }

    /** An explicit value set by the host wins, else the plugin.yml default for a non-op; unknown nodes are false. */
    @Override
    public boolean hasPermission(String node) {
        Boolean explicit = permissions.get(node);
        if (explicit != null) return explicit;
        return server != null && server.permissionDefaults().getOrDefault(node, false);
    }

    /** Host: gives or takes away a permission node explicitly. */
    public void setPermission(String node, boolean value) { permissions.put(node, value); }

    /** Host: drops an explicit value, so the plugin.yml default applies again. */
    public void unsetPermission(String node) { permissions.remove(node); }

    /** The explicit values plus the plugin.yml defaults that grant. */
    public Set<PermissionAttachmentInfo> getEffectivePermissions() {
        Set<PermissionAttachmentInfo> result = new HashSet<>();
        permissions.forEach((node, value) -> result.add(new PermissionAttachmentInfo(node, value)));
        if (server != null) {
            server.permissionDefaults().forEach((node, grant) -> {
                if (grant && !permissions.containsKey(node)) result.add(new PermissionAttachmentInfo(node, true));
            });
        }
        return result;
    }

    @Override
    public void sendMessage(Component message) {
        chat.add(PlainTextComponentSerializer.plainText().serialize(message));
    }

    @Override
    public void sendActionBar(Component message) {
        actionBars.add(PlainTextComponentSerializer.plainText().serialize(message));
    }

    public void playSound(Location at, Sound sound, float volume, float pitch) {
        sounds.add(sound);
    }

    public void spawnParticle(Particle particle, double x, double y, double z, int count,
                              double offsetX, double offsetY, double offsetZ, double extra) {
        particles.add(new double[] {x, y, z});
    }

    @Override
    public String toString() { return "Player{" + name + "}"; }
}

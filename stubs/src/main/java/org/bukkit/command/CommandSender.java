// Stand-in for Bukkit's CommandSender: an Adventure Audience with a name and permissions.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;

public interface CommandSender extends Audience {
    boolean hasPermission(String permission);

    String getName();
}

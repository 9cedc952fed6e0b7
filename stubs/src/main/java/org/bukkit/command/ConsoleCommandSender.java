// Stand-in for Bukkit's console sender: has every permission and records what it is sent.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

public class ConsoleCommandSender implements CommandSender {
    /** Each message as plain text, in order (thread-safe). */
    public final List<String> chat = Collections.synchronizedList(new ArrayList<>());

    @Override
    public boolean hasPermission(String permission) { return true; }

    @Override
    public String getName() { return "CONSOLE"; }

    @Override
    public void sendMessage(Component message) {
        chat.add(PlainTextComponentSerializer.plainText().serialize(message));
    }
}

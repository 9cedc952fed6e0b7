package io.github.cyreria.aiconstructor.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Player-facing texts, read from {@code messages_<language>.yml} in the jar, or from the English
 * file when that language has none. Texts are MiniMessage markup; a {@code <name>} tag is filled
 * from the name/value pairs passed with the key. Values are inserted as plain text, except a
 * {@link Raw} value, which is inserted as markup.
 */
public final class Messages {

    /** A value that is inserted as MiniMessage markup instead of plain text. */
    public record Raw(String markup) { }

    private static final MiniMessage MINI = MiniMessage.miniMessage();
    private static final Pattern PLACEHOLDER = Pattern.compile("<([a-z]+)>");

    private final Map<String, String> texts = new HashMap<>();

    public Messages(JavaPlugin plugin, String language) {
        InputStream in = plugin.getResource("messages_" + language + ".yml");
        if (in == null) {
            in = plugin.getResource("messages_en.yml");
        }
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            YamlConfiguration file = YamlConfiguration.loadConfiguration(reader);
            for (String key : file.getKeys(false)) {
                texts.put(key, file.getString(key));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Sends the message with the prefix. */
    public void send(CommandSender sender, String key, Object... args) {
        sender.sendMessage(MINI.deserialize(texts.getOrDefault("prefix", "") + raw(key, args)));
    }

    /** Sends the message without the prefix. */
    public void sendPlain(CommandSender sender, String key, Object... args) {
        sender.sendMessage(component(key, args));
    }

    public Component component(String key, Object... args) {
        return MINI.deserialize(raw(key, args));
    }

    /** The message's markup with its placeholders filled; an unknown key gives the key itself. */
    public String raw(String key, Object... args) {
        Map<String, Object> values = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            values.put(String.valueOf(args[i]), args[i + 1]);
        }
        // One pass over the text, so a value that looks like a tag is never filled in again.
        return PLACEHOLDER.matcher(texts.getOrDefault(key, key)).replaceAll(m -> {
            if (!values.containsKey(m.group(1))) {
                return Matcher.quoteReplacement(m.group());
            }
            Object value = values.get(m.group(1));
            return Matcher.quoteReplacement(value instanceof Raw r
                    ? r.markup() : MINI.escapeTags(String.valueOf(value)));
        });
    }
}

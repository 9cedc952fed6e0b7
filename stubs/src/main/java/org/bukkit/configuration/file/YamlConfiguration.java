// Stand-in for Bukkit's YamlConfiguration: loads and dumps YAML with SnakeYAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends FileConfiguration {
    public YamlConfiguration() { this(null); }

    private YamlConfiguration(Map<?, ?> map) { super(map); }

    /** A missing or unreadable file gives an empty configuration (unreadable ones are reported on stderr). */
    public static YamlConfiguration loadConfiguration(File file) {
        if (!file.isFile()) return new YamlConfiguration();
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            return loadConfiguration(reader);
        } catch (IOException e) {
            System.err.println("Cannot load " + file + ": " + e);
            return new YamlConfiguration();
        }
    }

    /** Invalid YAML, or a document that is not a map, gives an empty configuration (reported on stderr). */
    public static YamlConfiguration loadConfiguration(Reader reader) {
        try {
            Object doc = new Yaml().load(reader);
            if (doc == null) return new YamlConfiguration();
            if (doc instanceof Map<?, ?> map) return new YamlConfiguration(map);
            System.err.println("Cannot load configuration: the top level is not a map");
        } catch (RuntimeException e) {
            System.err.println("Cannot load configuration: " + e.getMessage());
        }
        return new YamlConfiguration();
    }

    @Override
    public String saveToString() {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setIndent(2);
        Map<String, Object> map = toMap();
        return map.isEmpty() ? "" : new Yaml(options).dump(map);
    }
}

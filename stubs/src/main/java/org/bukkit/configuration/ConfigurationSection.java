// Stand-in for Bukkit's ConfigurationSection: a YAML map (nested maps become sections) read by dotted paths.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConfigurationSection {
    private final Map<String, Object> values = new LinkedHashMap<>();

    /** Wraps a map as loaded by SnakeYAML; keys become strings, nested maps become sections. */
    public ConfigurationSection(Map<?, ?> map) {
        if (map != null) map.forEach((k, v) -> values.put(String.valueOf(k), wrap(v)));
    }

    private static Object wrap(Object value) {
        return value instanceof Map<?, ?> m ? new ConfigurationSection(m) : value;
    }

    /** The raw value at a dotted path, or null. */
    public Object get(String path) {
        ConfigurationSection section = this;
        String[] parts = path.split("\\.", -1);
        for (int i = 0; i < parts.length - 1; i++) {
            if (!(section.values.get(parts[i]) instanceof ConfigurationSection next)) return null;
            section = next;
        }
        return section.values.get(parts[parts.length - 1]);
    }

    public boolean isSet(String path) { return get(path) != null; }

    public String getString(String path) { return getString(path, null); }

    /** Scalars as text (numbers, booleans via toString); sections, lists and absent values give def. */
    public String getString(String path, String def) {
        Object v = get(path);
        return v == null || v instanceof ConfigurationSection || v instanceof List<?> ? def : v.toString();
    }

    public int getInt(String path, int def) { return get(path) instanceof Number n ? n.intValue() : def; }

    public long getLong(String path, long def) { return get(path) instanceof Number n ? n.longValue() : def; }

    public double getDouble(String path, double def) { return get(path) instanceof Number n ? n.doubleValue() : def; }

    public boolean getBoolean(String path, boolean def) { return get(path) instanceof Boolean b ? b : def; }

    /** The list's non-null elements as text; an empty list when absent or not a list. */
    public List<String> getStringList(String path) {
        List<String> result = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            for (Object o : list) if (o != null) result.add(o.toString());
        }
        return result;
    }

    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection s ? s : null;
    }

    /** Keys in insertion order; deep adds nested keys as dotted paths after their parent. */
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        values.forEach((k, v) -> {
            keys.add(k);
            if (deep && v instanceof ConfigurationSection s) s.getKeys(true).forEach(sub -> keys.add(k + "." + sub));
        });
        return keys;
    }

    /** Sets (or with null removes) the value at a dotted path, creating sections on the way. */
    public void set(String path, Object value) {
        ConfigurationSection section = this;
        String[] parts = path.split("\\.", -1);
        for (int i = 0; i < parts.length - 1; i++) {
            Object child = section.values.get(parts[i]);
            if (!(child instanceof ConfigurationSection)) {
                if (value == null) return;
                child = new ConfigurationSection(null);
                section.values.put(parts[i], child);
            }
            section = (ConfigurationSection) child;
        }
        if (value == null) section.values.remove(parts[parts.length - 1]);
        else section.values.put(parts[parts.length - 1], wrap(value));
    }

    /** Plain nested maps and values, for dumping. */
    protected Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        values.forEach((k, v) -> map.put(k, v instanceof ConfigurationSection s ? s.toMap() : v));
        return map;
    }
}

// Stand-in for Bukkit's NamespacedKey: a "namespace:key" pair.
package org.bukkit;

public record NamespacedKey(String namespace, String key) {
    public String getNamespace() { return namespace; }
    public String getKey() { return key; }
    @Override public String toString() { return namespace + ":" + key; }
}

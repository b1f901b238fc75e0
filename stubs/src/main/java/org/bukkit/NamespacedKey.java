// Stand-in for the Bukkit API type org.bukkit.NamespacedKey (stubs/): only the members AlphaAC calls.
package org.bukkit;

import java.util.Locale;
import org.bukkit.plugin.Plugin;

/**
 * Lower-cases both parts; unlike Bukkit, accepts keys with disallowed characters.
 */
public class NamespacedKey {
    private final String namespace;
    private final String key;

    public NamespacedKey(Plugin plugin, String key) {
        this.namespace = plugin.getName().toLowerCase(Locale.ROOT);
        this.key = key.toLowerCase(Locale.ROOT);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof NamespacedKey k && namespace.equals(k.namespace) && key.equals(k.key);
    }

    @Override
    public int hashCode() {
        return namespace.hashCode() * 31 + key.hashCode();
    }
}

// Stand-in for the Bukkit API type org.bukkit.persistence.PersistentDataContainer (stubs/): only the members AlphaAC calls.
package org.bukkit.persistence;

import java.util.HashMap;
import java.util.Map;
import org.bukkit.NamespacedKey;

public class PersistentDataContainer {
    private final Map<NamespacedKey, Object> values = new HashMap<>();

    public PersistentDataContainer() {
    }

    /** A copy of other (items' metadata is copied, not shared). */
    public PersistentDataContainer(PersistentDataContainer other) {
        values.putAll(other.values);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PersistentDataContainer c && values.equals(c.values);
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }

    public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
        // Stores value as given, ignoring type; Bukkit stores its primitive form.
        values.put(key, value);
    }

    public <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) {
        return type.getComplexType().isInstance(values.get(key));
    }

    public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        Object v = values.get(key);
        // Another type's value gives null; Bukkit throws.
        return type.getComplexType().isInstance(v) ? type.getComplexType().cast(v) : null;
    }
}

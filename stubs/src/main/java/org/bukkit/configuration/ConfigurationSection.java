// Stand-in for the Bukkit API type org.bukkit.configuration.ConfigurationSection (stubs/): a tree of values
// addressed by dotted paths, with defaults from a parallel tree.
package org.bukkit.configuration;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import org.bukkit.configuration.file.FileConfiguration;

/**
 * A class here, where Bukkit has an interface implemented by MemorySection; paths here split only
 * on '.', while Bukkit uses the root's path separator option.
 */
public class ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final FileConfiguration root;
    private final String fullPath;

    protected ConfigurationSection() {
        this.root = (FileConfiguration) this;
        this.fullPath = "";
    }

    protected ConfigurationSection(ConfigurationSection parent, String key) {
        this.root = parent.root;
        this.fullPath = parent.fullPath.isEmpty() ? key : parent.fullPath + "." + key;
    }

    public Set<String> getKeys(boolean deep) {
        Set<String> result = new LinkedHashSet<>();
        collectKeys(result, this, "", deep);
        if (root.options().copyDefaults()) {
            ConfigurationSection defaults = getDefaultSection();
            if (defaults != null) collectKeys(result, defaults, "", deep);
        }
        return result;
    }

    private static void collectKeys(Set<String> into, ConfigurationSection section, String prefix, boolean deep) {
        for (Map.Entry<String, Object> e : section.map.entrySet()) {
            into.add(prefix + e.getKey());
            if (deep && e.getValue() instanceof ConfigurationSection) {
                collectKeys(into, (ConfigurationSection) e.getValue(), prefix + e.getKey() + ".", true);
            }
        }
    }

    public boolean contains(String path) {
        return get(path) != null;
    }

    public Object get(String path) {
        return get(path, getDefault(path));
    }

    /**
     * An empty path yields def here, unless a value is stored under the empty key; Bukkit returns
     * the section itself.
     */
    public Object get(String path, Object def) {
        ConfigurationSection section = this;
        String[] parts = path.split("\\.", -1);
        for (int i = 0; i < parts.length - 1; i++) {
            Object next = section.map.get(parts[i]);
            if (!(next instanceof ConfigurationSection)) return def;
            section = (ConfigurationSection) next;
        }
        Object value = section.map.get(parts[parts.length - 1]);
        return value == null ? def : value;
    }

    public void set(String path, Object value) {
        ConfigurationSection section = this;
        String[] parts = path.split("\\.", -1);
        for (int i = 0; i < parts.length - 1; i++) {
            Object next = section.map.get(parts[i]);
            if (!(next instanceof ConfigurationSection)) {
                if (value == null) return;
                next = new ConfigurationSection(section, parts[i]);
                section.map.put(parts[i], next);
            }
            section = (ConfigurationSection) next;
        }
        String key = parts[parts.length - 1];
        if (value == null) {
            section.map.remove(key);
        } else if (value instanceof Map) {
            ConfigurationSection child = new ConfigurationSection(section, key);
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) child.set(String.valueOf(e.getKey()), e.getValue());
            section.map.put(key, child);
        } else {
            section.map.put(key, value);
        }
    }

    public void addDefault(String path, Object value) {
        if (root.getDefaults() == null) root.setDefaults(new org.bukkit.configuration.file.YamlConfiguration());
        root.getDefaults().set(fullPath.isEmpty() ? path : fullPath + "." + path, value);
    }

    public ConfigurationSection getConfigurationSection(String path) {
        Object value = get(path, null);
        if (value instanceof ConfigurationSection) return (ConfigurationSection) value;
        Object def = getDefault(path);
        return def instanceof ConfigurationSection ? (ConfigurationSection) def : null;
    }

    public String getString(String path) {
        Object def = getDefault(path);
        return getString(path, def != null ? def.toString() : null);
    }

    public String getString(String path, String def) {
        Object value = get(path, def);
        return value != null && !(value instanceof ConfigurationSection) ? value.toString() : def;
    }

    public int getInt(String path) {
        Object def = getDefault(path);
        return getInt(path, def instanceof Number ? ((Number) def).intValue() : 0);
    }

    public int getInt(String path, int def) {
        Object value = get(path, def);
        return value instanceof Number ? ((Number) value).intValue() : def;
    }

    public long getLong(String path, long def) {
        Object value = get(path, def);
        return value instanceof Number ? ((Number) value).longValue() : def;
    }

    public double getDouble(String path) {
        Object def = getDefault(path);
        return getDouble(path, def instanceof Number ? ((Number) def).doubleValue() : 0.0);
    }

    public double getDouble(String path, double def) {
        Object value = get(path, def);
        return value instanceof Number ? ((Number) value).doubleValue() : def;
    }

    public boolean getBoolean(String path) {
        Object def = getDefault(path);
        return getBoolean(path, def instanceof Boolean ? (Boolean) def : false);
    }

    public boolean getBoolean(String path, boolean def) {
        Object value = get(path, def);
        return value instanceof Boolean ? (Boolean) value : def;
    }

    // This section's values as plain maps, with the defaults merged in when the root copies defaults.
    public Map<String, Object> toMap() {
        Map<String, Object> out = new LinkedHashMap<>();
        if (root.options().copyDefaults()) {
            ConfigurationSection defaults = getDefaultSection();
            if (defaults != null) out.putAll(defaults.toMap());
        }
        for (Map.Entry<String, Object> e : map.entrySet()) {
            Object value = e.getValue();
            if (value instanceof ConfigurationSection) {
                Map<String, Object> child = ((ConfigurationSection) value).toMap();
                Object before = out.get(e.getKey());
                if (before instanceof Map) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> merged = new LinkedHashMap<>((Map<String, Object>) before);
                    merged.putAll(child);
                    child = merged;
                }
                out.put(e.getKey(), child);
            } else {
                out.put(e.getKey(), value);
            }
        }
        return out;
    }

    private ConfigurationSection getDefaultSection() {
        FileConfiguration defaults = root.getDefaults();
        if (defaults == null || defaults == this) return null;
        if (fullPath.isEmpty()) return defaults;
        Object section = defaults.get(fullPath, null);
        return section instanceof ConfigurationSection ? (ConfigurationSection) section : null;
    }

    private Object getDefault(String path) {
        FileConfiguration defaults = root.getDefaults();
        if (defaults == null || defaults == this) return null;
        return defaults.get(fullPath.isEmpty() ? path : fullPath + "." + path, null);
    }
}

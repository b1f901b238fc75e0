// Stand-in for the Bukkit API type org.bukkit.plugin.PluginDescriptionFile (stubs/): what plugin.yml says.
package org.bukkit.plugin;

import java.io.Reader;
import java.util.LinkedHashMap;
import java.util.Map;
import org.yaml.snakeyaml.Yaml;

public final class PluginDescriptionFile {
    private final String name;
    private final String main;
    private final String version;
    private final Map<String, Map<String, Object>> commands = new LinkedHashMap<>();
    private final Map<String, String> permissionDefaults = new LinkedHashMap<>();

    @SuppressWarnings("unchecked")
    public PluginDescriptionFile(Reader reader) {
        Object loaded = new Yaml().load(reader);
        // Bad input throws IllegalArgumentException here; Bukkit throws
        // InvalidDescriptionException.
        if (!(loaded instanceof Map)) throw new IllegalArgumentException("plugin.yml is not a map");
        Map<String, Object> map = (Map<String, Object>) loaded;
        if (map.get("name") == null) throw new IllegalArgumentException("plugin.yml has no name");
        if (map.get("main") == null) throw new IllegalArgumentException("plugin.yml has no main");
        // Any name passes; Bukkit allows only letters, digits, spaces, underscores, dots and
        // hyphens.
        this.name = String.valueOf(map.get("name"));
        this.main = String.valueOf(map.get("main"));
        // A missing version becomes an empty string; Bukkit rejects a plugin.yml without a
        // version.
        this.version = map.get("version") == null ? "" : String.valueOf(map.get("version"));
        Object cmds = map.get("commands");
        if (cmds instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) cmds).entrySet()) {
                Map<String, Object> props = new LinkedHashMap<>();
                if (e.getValue() instanceof Map) {
                    for (Map.Entry<?, ?> p : ((Map<?, ?>) e.getValue()).entrySet()) props.put(String.valueOf(p.getKey()), p.getValue());
                }
                commands.put(String.valueOf(e.getKey()), props);
            }
        }
        Object perms = map.get("permissions");
        if (perms instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) perms).entrySet()) {
                Object def = e.getValue() instanceof Map ? ((Map<?, ?>) e.getValue()).get("default") : null;
                permissionDefaults.put(String.valueOf(e.getKey()), def == null ? "op" : String.valueOf(def));
            }
        }
    }

    public String getName() {
        return name;
    }

    public String getMain() {
        return main;
    }

    public String getVersion() {
        return version;
    }

    public Map<String, Map<String, Object>> getCommands() {
        return commands;
    }

    // Each permission plugin.yml declares, with its default: true, false, op or not op.
    public Map<String, String> getPermissionDefaults() {
        return permissionDefaults;
    }
}

// Stand-in for the Bukkit API type org.bukkit.configuration.file.YamlConfiguration (stubs/): FileConfiguration
// read and written with snakeyaml.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends FileConfiguration {
    public String saveToString() {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setIndent(2);
        Map<String, Object> values = toMap();
        return values.isEmpty() ? "" : new Yaml(options).dump(values);
    }

    public void loadFromString(String contents) {
        map.clear();
        Object loaded = new Yaml().load(contents);
        if (loaded instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) loaded).entrySet()) set(String.valueOf(e.getKey()), e.getValue());
        } else if (loaded != null) {
            throw new IllegalArgumentException("Top level is not a Map.");
        }
    }

    // As on a server: a missing or unreadable file gives an empty configuration (the error is printed).
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        if (!file.exists()) return config;
        try {
            config.load(file);
        } catch (IOException | RuntimeException ex) {
            standin.StandInServer.print("[SEVERE] Cannot load " + file + ": " + ex);
        }
        return config;
    }
}

// Stand-in for the Bukkit API type org.bukkit.configuration.file.FileConfiguration (stubs/): a configuration
// that can be saved to a file, with defaults and options().copyDefaults.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.bukkit.configuration.ConfigurationSection;

/**
 * Saves and loads the whole file as UTF-8 text through the subclass's string form; load declares
 * only IOException here, unlike Bukkit, where it also throws InvalidConfigurationException.
 */
public abstract class FileConfiguration extends ConfigurationSection {
    private FileConfiguration defaults;
    private final Options options = new Options();

    public FileConfiguration getDefaults() {
        return defaults;
    }

    public void setDefaults(FileConfiguration defaults) {
        this.defaults = defaults;
    }

    public Options options() {
        return options;
    }

    public abstract String saveToString();

    public abstract void loadFromString(String contents);

    public void save(File file) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) parent.mkdirs();
        Files.write(file.toPath(), saveToString().getBytes(StandardCharsets.UTF_8));
    }

    public void load(File file) throws IOException {
        loadFromString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    public static class Options {
        private boolean copyDefaults;

        public boolean copyDefaults() {
            return copyDefaults;
        }

        public Options copyDefaults(boolean value) {
            this.copyDefaults = value;
            return this;
        }
    }
}

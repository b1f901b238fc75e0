// Stand-in for the Bukkit API type org.bukkit.plugin.java.JavaPlugin (stubs/): a plug-in's main class, set up by
// JavaPluginLoader (description, data folder plugins/<name>, logger, config.yml).
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import standin.StandInServer;

/**
 * Takes its description, jar and data folder from a thread-local that JavaPluginLoader.loadPlugin
 * fills. Bukkit's JavaPlugin instead requires a PluginClassLoader.
 */
public abstract class JavaPlugin implements Plugin {
    private final PluginDescriptionFile description;
    private final File file;
    private final File dataFolder;
    private final File configFile;
    private final Logger logger;
    private boolean isEnabled;
    private FileConfiguration newConfig;

    public JavaPlugin() {
        JavaPluginLoader.Pending init = JavaPluginLoader.PENDING.get();
        if (init == null) throw new IllegalStateException("JavaPlugin requires " + JavaPluginLoader.class.getName());
        this.description = init.description;
        this.file = init.file;
        this.dataFolder = init.dataFolder;
        this.configFile = new File(dataFolder, "config.yml");
        this.logger = StandInServer.newLogger(description.getName());
    }

    public final String getName() {
        return description.getName();
    }

    public final PluginDescriptionFile getDescription() {
        return description;
    }

    public final File getDataFolder() {
        return dataFolder;
    }

    public final Server getServer() {
        return Bukkit.getServer();
    }

    public Logger getLogger() {
        return logger;
    }

    public final boolean isEnabled() {
        return isEnabled;
    }

    /**
     * Only sets the flag. Bukkit's setEnabled also calls onEnable or onDisable; here
     * JavaPluginLoader calls them itself.
     */
    final void setEnabled(boolean enabled) {
        this.isEnabled = enabled;
    }

    public void onLoad() {
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    public PluginCommand getCommand(String name) {
        PluginCommand command = getServer().getPluginCommand(name.toLowerCase());
        // The namespaced name is tried only when the plain name finds nothing. Bukkit also tries
        // it when the plain name belongs to another plug-in.
        if (command == null) command = getServer().getPluginCommand(getName().toLowerCase() + ":" + name.toLowerCase());
        return command != null && command.getPlugin() == this ? command : null;
    }

    public FileConfiguration getConfig() {
        if (newConfig == null) reloadConfig();
        return newConfig;
    }

    // Reads config.yml from the data folder; the copy inside the plug-in jar gives the defaults.
    public void reloadConfig() {
        newConfig = YamlConfiguration.loadConfiguration(configFile);
        InputStream defConfigStream = getResource("config.yml");
        if (defConfigStream == null) return;
        try (Reader reader = new InputStreamReader(defConfigStream, StandardCharsets.UTF_8)) {
            YamlConfiguration defaults = new YamlConfiguration();
            StringBuilder text = new StringBuilder();
            char[] buf = new char[4096];
            for (int n; (n = reader.read(buf)) > 0; ) text.append(buf, 0, n);
            defaults.loadFromString(text.toString());
            newConfig.setDefaults(defaults);
        } catch (IOException | RuntimeException ex) {
            logger.log(Level.SEVERE, "Cannot load defaults from config.yml in " + file, ex);
        }
    }

    public void saveConfig() {
        try {
            getConfig().save(configFile);
        } catch (IOException ex) {
            logger.log(Level.SEVERE, "Could not save config to " + configFile, ex);
        }
    }

    public void saveDefaultConfig() {
        if (!configFile.exists()) saveResource("config.yml", false);
    }

    // Copies a file out of the plug-in jar (or classes directory) into the data folder.
    public void saveResource(String resourcePath, boolean replace) {
        // Unlike Bukkit, a null or empty path is not rejected and backslashes are not turned into
        // slashes.
        InputStream in = getResource(resourcePath);
        if (in == null) throw new IllegalArgumentException("The embedded resource '" + resourcePath + "' cannot be found in " + file);
        File outFile = new File(dataFolder, resourcePath);
        try (InputStream input = in) {
            if (outFile.exists() && !replace) {
                logger.log(Level.WARNING, "Could not save " + outFile.getName() + " to " + outFile + " because " + outFile.getName() + " already exists.");
                return;
            }
            outFile.getParentFile().mkdirs();
            Files.copy(input, outFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException ex) {
            logger.log(Level.SEVERE, "Could not save " + outFile.getName() + " to " + outFile, ex);
        }
    }

    public InputStream getResource(String filename) {
        try {
            return JavaPluginLoader.openEntry(file, filename);
        } catch (IOException ex) {
            return null;
        }
    }

    public static <T extends JavaPlugin> T getPlugin(Class<T> clazz) {
        for (Plugin p : Bukkit.getPluginManager().getPlugins()) {
            if (p.getClass() == clazz) return clazz.cast(p);
        }
        throw new IllegalStateException("Cannot get plugin for " + clazz + " from a static initializer");
    }
}

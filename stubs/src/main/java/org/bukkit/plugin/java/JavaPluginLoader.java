// Stand-in for the Bukkit API type org.bukkit.plugin.java.JavaPluginLoader (stubs/): loads a plug-in from its jar
// (or classes directory) as a server does, and enables / disables it.
package org.bukkit.plugin.java;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.PluginDescriptionFile;
import standin.StandInServer;

/**
 * Loads each plug-in with a plain URLClassLoader and fires no PluginEnableEvent or
 * PluginDisableEvent, unlike Bukkit's loader.
 */
public final class JavaPluginLoader {
    static final ThreadLocal<Pending> PENDING = new ThreadLocal<>();

    static final class Pending {
        final PluginDescriptionFile description;
        final File file;
        final File dataFolder;

        Pending(PluginDescriptionFile description, File file, File dataFolder) {
            this.description = description;
            this.file = file;
            this.dataFolder = dataFolder;
        }
    }

    // Reads plugin.yml, creates the main class (data folder: plugins/<name> under workDir) and the commands plugin.yml declares.
    public JavaPlugin loadPlugin(File file, File workDir) throws Exception {
        PluginDescriptionFile description;
        InputStream yml = openEntry(file, "plugin.yml");
        if (yml == null) throw new IllegalArgumentException("Jar does not contain plugin.yml: " + file);
        try (Reader reader = new InputStreamReader(yml, StandardCharsets.UTF_8)) {
            description = new PluginDescriptionFile(reader);
        }
        // Bukkit puts the data folder beside the jar, in its parent directory, not under plugins
        // of a given work folder.
        File dataFolder = new File(new File(workDir, "plugins"), description.getName());
        URLClassLoader loader = new URLClassLoader(new URL[] {file.toURI().toURL()}, JavaPluginLoader.class.getClassLoader());
        PENDING.set(new Pending(description, file, dataFolder));
        JavaPlugin plugin;
        try {
            Class<? extends JavaPlugin> main = Class.forName(description.getMain(), true, loader).asSubclass(JavaPlugin.class);
            plugin = main.getDeclaredConstructor().newInstance();
        } finally {
            PENDING.remove();
        }
        // Commands and permission defaults are registered at load here, while on a Bukkit server
        // the plug-in manager registers a plug-in's commands when it enables it.
        for (Map.Entry<String, Map<String, Object>> e : description.getCommands().entrySet()) {
            Map<String, Object> props = e.getValue();
            List<String> aliases = new ArrayList<>();
            Object a = props.get("aliases");
            if (a instanceof List) {
                for (Object o : (List<?>) a) aliases.add(String.valueOf(o));
            } else if (a != null) {
                aliases.add(String.valueOf(a));
            }
            PluginCommand command = new PluginCommand(e.getKey(), str(props.get("usage")), aliases,
                    props.get("permission") == null ? null : str(props.get("permission")), plugin);
            Bukkit.getServer().registerCommand(command);
        }
        for (Map.Entry<String, String> e : description.getPermissionDefaults().entrySet()) {
            Bukkit.getServer().addPermissionDefault(e.getKey(), e.getValue());
        }
        Bukkit.getPluginManager().addPlugin(plugin);
        return plugin;
    }

    private static String str(Object o) {
        return o == null ? "" : String.valueOf(o);
    }

    public void enablePlugin(JavaPlugin plugin) {
        if (plugin.isEnabled()) return;
        StandInServer.print("[INFO] Enabling " + plugin.getName() + " v" + plugin.getDescription().getVersion());
        plugin.setEnabled(true);
        try {
            plugin.onEnable();
        } catch (Throwable ex) {
            StandInServer.printException("Error occurred while enabling " + plugin.getName() + " (Is it up to date?)", ex);
            disablePlugin(plugin);
        }
    }

    public void disablePlugin(JavaPlugin plugin) {
        if (!plugin.isEnabled()) return;
        StandInServer.print("[INFO] Disabling " + plugin.getName() + " v" + plugin.getDescription().getVersion());
        // As on a server, the plug-in already counts as disabled while onDisable runs.
        plugin.setEnabled(false);
        try {
            plugin.onDisable();
        } catch (Throwable ex) {
            StandInServer.printException("Error occurred while disabling " + plugin.getName() + " (Is it up to date?)", ex);
        }
        Bukkit.getScheduler().cancelTasks(plugin);
        Bukkit.getPluginManager().unregisterAll(plugin);
    }

    // An entry of the plug-in jar or classes directory, or null when it has none.
    static InputStream openEntry(File file, String name) throws IOException {
        if (file.isDirectory()) {
            File f = new File(file, name);
            return f.isFile() ? new FileInputStream(f) : null;
        }
        try (JarFile jar = new JarFile(file)) {
            JarEntry entry = jar.getJarEntry(name);
            if (entry == null) return null;
            try (InputStream in = jar.getInputStream(entry)) {
                return new ByteArrayInputStream(in.readAllBytes());
            }
        }
    }
}

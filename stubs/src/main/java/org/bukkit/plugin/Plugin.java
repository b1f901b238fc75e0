// Stand-in for the Bukkit API type org.bukkit.plugin.Plugin (stubs/): only the members AlphaAC calls.
package org.bukkit.plugin;

public interface Plugin {
    String getName();

    boolean isEnabled();
}

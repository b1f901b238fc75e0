// Stand-in for the Bukkit API type org.bukkit.GameMode (stubs/).
package org.bukkit;

public enum GameMode {
    SURVIVAL,
    CREATIVE,
    ADVENTURE,
    SPECTATOR
}

// Stand-in for the Bukkit API type org.bukkit.OfflinePlayer (stubs/): only the members AlphaAC calls.
// Player implements it; the server hands out others for players who are not online.
package org.bukkit;

public interface OfflinePlayer {
    boolean isOp();
}

// Stand-in for the Bukkit API type org.bukkit.Statistic (stubs/): only the constants AlphaAC names.
package org.bukkit;

public enum Statistic {
    /** Ticks played (despite the name). */
    PLAY_ONE_MINUTE
}

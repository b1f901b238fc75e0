// Stand-in for the Bukkit API type org.bukkit.FluidCollisionMode (stubs/): only the members AlphaAC calls.
package org.bukkit;

public enum FluidCollisionMode {
    NEVER
}

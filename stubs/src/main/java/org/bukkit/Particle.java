// Stand-in for the Bukkit API type org.bukkit.Particle (stubs/): only the constants AlphaAC names.
package org.bukkit;

public enum Particle {
    EXPLOSION_EMITTER
}

// Stand-in for the Bukkit API type org.bukkit.projectiles.ProjectileSource (stubs/): what shot a projectile.
package org.bukkit.projectiles;

public interface ProjectileSource {
}

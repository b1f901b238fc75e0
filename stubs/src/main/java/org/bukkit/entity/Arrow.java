// Stand-in for the Bukkit API type org.bukkit.entity.Arrow (stubs/): only the members AlphaAC calls.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.projectiles.ProjectileSource;

public class Arrow extends Entity {
    public Arrow(EntityType type, Location location) {
        super(type, location);
    }

    /** A spawned arrow was shot by no one. */
    public ProjectileSource getShooter() {
        return null;
    }
}

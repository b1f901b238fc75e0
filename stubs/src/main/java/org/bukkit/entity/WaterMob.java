// Stand-in for the Bukkit API type org.bukkit.entity.WaterMob (stubs/).
package org.bukkit.entity;

import org.bukkit.Location;

public class WaterMob extends Creature {
    public WaterMob(EntityType type, Location location) {
        super(type, location);
    }
}

// Stand-in for the Bukkit API type org.bukkit.entity.Shulker (stubs/).
package org.bukkit.entity;

import org.bukkit.Location;

public class Shulker extends Creature {
    public Shulker(EntityType type, Location location) {
        super(type, location);
    }
}

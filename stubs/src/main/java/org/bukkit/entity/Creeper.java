// Stand-in for the Bukkit API type org.bukkit.entity.Creeper (stubs/).
package org.bukkit.entity;

import org.bukkit.Location;

public class Creeper extends Monster {
    public Creeper(EntityType type, Location location) {
        super(type, location);
    }
}

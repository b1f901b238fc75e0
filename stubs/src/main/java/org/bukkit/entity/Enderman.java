// Stand-in for the Bukkit API type org.bukkit.entity.Enderman (stubs/).
package org.bukkit.entity;

import org.bukkit.Location;

public class Enderman extends Monster {
    public Enderman(EntityType type, Location location) {
        super(type, location);
    }
}

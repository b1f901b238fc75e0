// Stand-in for the Bukkit API type org.bukkit.entity.Bee (stubs/).
package org.bukkit.entity;

import org.bukkit.Location;

public class Bee extends Animals {
    public Bee(EntityType type, Location location) {
        super(type, location);
    }
}

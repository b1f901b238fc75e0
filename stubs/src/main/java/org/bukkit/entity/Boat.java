// Stand-in for the Bukkit API type org.bukkit.entity.Boat (stubs/).
package org.bukkit.entity;

import org.bukkit.Location;

public class Boat extends Entity {
    public Boat(EntityType type, Location location) {
        super(type, location);
    }
}

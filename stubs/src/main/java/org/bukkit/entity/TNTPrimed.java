// Stand-in for the Bukkit API type org.bukkit.entity.TNTPrimed (stubs/).
package org.bukkit.entity;

import org.bukkit.Location;

public class TNTPrimed extends Entity {
    public TNTPrimed(EntityType type, Location location) {
        super(type, location);
    }
}

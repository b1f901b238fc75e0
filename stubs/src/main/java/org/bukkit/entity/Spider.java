// Stand-in for the Bukkit API type org.bukkit.entity.Spider (stubs/).
package org.bukkit.entity;

import org.bukkit.Location;

public class Spider extends Monster {
    public Spider(EntityType type, Location location) {
        super(type, location);
    }
}

// Stand-in for the Bukkit API type org.bukkit.entity.Bat (stubs/).
package org.bukkit.entity;

import org.bukkit.Location;

public class Bat extends Ambient {
    public Bat(EntityType type, Location location) {
        super(type, location);
    }
}

// Stand-in for the Bukkit API type org.bukkit.entity.Vex (stubs/).
package org.bukkit.entity;

import org.bukkit.Location;

public class Vex extends Monster {
    public Vex(EntityType type, Location location) {
        super(type, location);
    }
}

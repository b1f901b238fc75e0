// Stand-in for the Bukkit API type org.bukkit.entity.Parrot (stubs/).
package org.bukkit.entity;

import org.bukkit.Location;

public class Parrot extends Animals {
    public Parrot(EntityType type, Location location) {
        super(type, location);
    }
}

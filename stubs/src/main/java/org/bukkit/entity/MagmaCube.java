// Stand-in for the Bukkit API type org.bukkit.entity.MagmaCube (stubs/).
package org.bukkit.entity;

import org.bukkit.Location;

public class MagmaCube extends Slime {
    public MagmaCube(EntityType type, Location location) {
        super(type, location);
    }
}

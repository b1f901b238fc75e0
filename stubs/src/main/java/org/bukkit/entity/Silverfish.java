// Stand-in for the Bukkit API type org.bukkit.entity.Silverfish (stubs/).
package org.bukkit.entity;

import org.bukkit.Location;

public class Silverfish extends Monster {
    public Silverfish(EntityType type, Location location) {
        super(type, location);
    }
}

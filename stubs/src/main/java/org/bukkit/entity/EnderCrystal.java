// Stand-in for the Bukkit API type org.bukkit.entity.EnderCrystal (stubs/).
package org.bukkit.entity;

import org.bukkit.Location;

public class EnderCrystal extends Entity {
    public EnderCrystal(EntityType type, Location location) {
        super(type, location);
    }
}

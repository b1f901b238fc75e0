// Stand-in for the Bukkit API type org.bukkit.entity.ElderGuardian (stubs/).
package org.bukkit.entity;

import org.bukkit.Location;

public class ElderGuardian extends Monster {
    public ElderGuardian(EntityType type, Location location) {
        super(type, location);
    }
}

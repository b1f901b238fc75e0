// Stand-in for the Bukkit API type org.bukkit.entity.Phantom (stubs/).
package org.bukkit.entity;

import org.bukkit.Location;

public class Phantom extends LivingEntity implements Flying {
    public Phantom(EntityType type, Location location) {
        super(type, location);
    }
}

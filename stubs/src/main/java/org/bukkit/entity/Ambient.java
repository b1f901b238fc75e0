// Stand-in for the Bukkit API type org.bukkit.entity.Ambient (stubs/).
package org.bukkit.entity;

import org.bukkit.Location;

public class Ambient extends LivingEntity {
    public Ambient(EntityType type, Location location) {
        super(type, location);
    }
}

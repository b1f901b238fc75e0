// Stand-in for the Bukkit API type org.bukkit.entity.Ghast (stubs/).
package org.bukkit.entity;

import org.bukkit.Location;

public class Ghast extends LivingEntity implements Flying {
    public Ghast(EntityType type, Location location) {
        super(type, location);
    }
}

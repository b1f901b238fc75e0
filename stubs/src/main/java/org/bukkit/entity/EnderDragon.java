// Stand-in for the Bukkit API type org.bukkit.entity.EnderDragon (stubs/).
package org.bukkit.entity;

import org.bukkit.Location;

public class EnderDragon extends LivingEntity {
    public EnderDragon(EntityType type, Location location) {
        super(type, location);
    }
}

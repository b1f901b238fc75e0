// Stand-in for the Bukkit API type org.bukkit.entity.Creature (stubs/).
package org.bukkit.entity;

import org.bukkit.Location;

public class Creature extends LivingEntity {
    public Creature(EntityType type, Location location) {
        super(type, location);
    }
}

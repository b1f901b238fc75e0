// Stand-in for the Bukkit API type org.bukkit.entity.Monster (stubs/).
package org.bukkit.entity;

import org.bukkit.Location;

public class Monster extends Creature {
    public Monster(EntityType type, Location location) {
        super(type, location);
    }
}

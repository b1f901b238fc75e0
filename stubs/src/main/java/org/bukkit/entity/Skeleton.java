// Stand-in for the Bukkit API type org.bukkit.entity.Skeleton (stubs/).
package org.bukkit.entity;

import org.bukkit.Location;

public class Skeleton extends Monster {
    public Skeleton(EntityType type, Location location) {
        super(type, location);
    }
}

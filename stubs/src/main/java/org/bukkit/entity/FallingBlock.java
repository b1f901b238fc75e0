// Stand-in for the Bukkit API type org.bukkit.entity.FallingBlock (stubs/).
package org.bukkit.entity;

import org.bukkit.Location;

public class FallingBlock extends Entity {
    public FallingBlock(EntityType type, Location location) {
        super(type, location);
    }
}

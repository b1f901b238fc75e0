// Stand-in for the Bukkit API type org.bukkit.entity.Slime (stubs/): only the members AlphaAC calls.
package org.bukkit.entity;

import org.bukkit.Location;

public class Slime extends LivingEntity {
    public Slime(EntityType type, Location location) {
        super(type, location);
    }

    /** Spawned slimes have size 1 (their width and height follow from the type). */
    public int getSize() {
        return 1;
    }
}

// Stand-in for the Bukkit API type org.bukkit.entity.Zombie (stubs/): only the members AlphaAC calls.
package org.bukkit.entity;

import org.bukkit.Location;

public class Zombie extends Monster implements Ageable {
    public Zombie(EntityType type, Location location) {
        super(type, location);
    }

    /** Entities spawned in the stand-in are adults (it has no breeding). */
    public boolean isAdult() {
        return true;
    }
}

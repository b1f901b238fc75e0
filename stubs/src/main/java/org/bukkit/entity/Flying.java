// Stand-in for the Bukkit API type org.bukkit.entity.Flying (stubs/): marks flying mobs.
package org.bukkit.entity;

public interface Flying {
}

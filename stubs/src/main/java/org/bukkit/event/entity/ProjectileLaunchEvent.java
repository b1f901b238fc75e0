// Stand-in for the Bukkit API type org.bukkit.event.entity.ProjectileLaunchEvent (stubs/): only the members AlphaAC calls.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;

public class ProjectileLaunchEvent extends EntitySpawnEvent {
    public ProjectileLaunchEvent(Entity what) {
        super(what);
    }
}

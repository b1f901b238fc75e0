// Stand-in for the Bukkit API type org.bukkit.event.entity.ProjectileLaunchEvent (stubs/): only the members AlphaAC calls.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.HandlerList;

public class ProjectileLaunchEvent extends EntitySpawnEvent {
    private static final HandlerList handlers = new HandlerList();

    public static HandlerList getHandlerList() {
        return handlers;
    }

    public ProjectileLaunchEvent(Entity what) {
        super(what);
    }
}

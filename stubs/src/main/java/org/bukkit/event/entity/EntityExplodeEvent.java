// Stand-in for the Bukkit API type org.bukkit.event.entity.EntityExplodeEvent (stubs/): only the members AlphaAC calls.
package org.bukkit.event.entity;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class EntityExplodeEvent extends EntityEvent implements Cancellable {
    private static final HandlerList handlers = new HandlerList();

    public static HandlerList getHandlerList() {
        return handlers;
    }

    private boolean cancel;
    private final Location location;

    /**
     * Unlike Bukkit, the stub keeps no list of destroyed blocks and no yield.
     */
    public EntityExplodeEvent(Entity what, Location location) {
        super(what);
        this.location = location;
    }

    public Location getLocation() {
        return location;
    }

    public boolean isCancelled() {
        return cancel;
    }

    public void setCancelled(boolean cancel) {
        this.cancel = cancel;
    }
}
